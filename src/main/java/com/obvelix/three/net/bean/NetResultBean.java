/*
 * Plain data holder for a server reply, with a nested DataBean for its data object, and each
 * getter or setter only reads or writes its field. When Gson binds it, the snake_case field names
 * are the JSON keys, and Gson writes the fields directly rather than through the setters.
 */
package com.obvelix.three.net.bean;

public class NetResultBean {

	/**
	 * Field names must match the reply's JSON keys exactly, because renaming one makes Gson leave
	 * it at its default.
	 */
	private String account;
	private String avatar_url;
	/**
	 * This is null when the reply has no data object, so callers must check it before reading
	 * DataBean fields.
	 */
	private DataBean data;
	private int is_register;
	private String msg;
	private String name;
	private String order_sn;
	private String sandbox;
	/**
	 * Int fields read 0 when their key is missing, the same as an explicit 0, so the two cases
	 * cannot be told apart here.
	 */
	private int status;
	private String token;
	private int type;
	private int value;
	private String vs;

	public String getAccount() {
		return account;
	}

	public String getAvatar_url() {
		return avatar_url;
	}

	public DataBean getData() {
		return data;
	}

	public int getIs_register() {
		return is_register;
	}

	public String getMsg() {
		return msg;
	}

	public String getName() {
		return name;
	}

	public String getOrder_sn() {
		return order_sn;
	}

	public String getSandbox() {
		return sandbox;
	}

	public int getStatus() {
		return status;
	}

	public String getToken() {
		return token;
	}

	public int getType() {
		return type;
	}

	public int getValue() {
		return value;
	}

	public String getVs() {
		return vs;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	public void setData(DataBean data) {
		this.data = data;
	}

	public void setIs_register(int is_register) {
		this.is_register = is_register;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOrder_sn(String order_sn) {
		this.order_sn = order_sn;
	}

	public void setSandbox(String sandbox) {
		this.sandbox = sandbox;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setVs(String vs) {
		this.vs = vs;
	}

	/**
	 * This is static so Gson can create it without an outer NetResultBean, and it holds the nested
	 * data object's fields.
	 */
	public static class DataBean {
		private int is_force;
		private String order_sn;
		private String out_trade_no;
		/**
		 * Like the other price and time fields, this is kept as a string, so no numeric parsing or
		 * range check happens here.
		 */
		private String price_amount_micros;
		private String price_currency_code;
		private String purchase_state;
		private String purchase_time;
		private String sku_id;
		private String update_time;
		private String url;
		/**
		 * This int defaults to 0, so a missing version key reads as version 0.
		 */
		private int version;

		public int getIs_force() {
			return is_force;
		}

		public String getOrder_sn() {
			return order_sn;
		}

		public String getOut_trade_no() {
			return out_trade_no;
		}

		public String getPrice_amount_micros() {
			return price_amount_micros;
		}

		public String getPrice_currency_code() {
			return price_currency_code;
		}

		public String getPurchase_state() {
			return purchase_state;
		}

		public String getPurchase_time() {
			return purchase_time;
		}

		public String getUpdate_time() {
			return update_time;
		}

		public String getUrl() {
			return url;
		}

		public int getVersion() {
			return version;
		}

		public void setIs_force(int is_force) {
			this.is_force = is_force;
		}

		public void setOrder_sn(String order_sn) {
			this.order_sn = order_sn;
		}

		public void setOut_trade_no(String out_trade_no) {
			this.out_trade_no = out_trade_no;
		}

		public void setPrice_amount_micros(String price_amount_micros) {
			this.price_amount_micros = price_amount_micros;
		}

		public void setPrice_currency_code(String price_currency_code) {
			this.price_currency_code = price_currency_code;
		}

		public void setPurchase_state(String purchase_state) {
			this.purchase_state = purchase_state;
		}

		public void setPurchase_time(String purchase_time) {
			this.purchase_time = purchase_time;
		}

		/**
		 * This takes no argument and returns sku_id, and it is the only method in DataBean that
		 * reads that field.
		 */
		public String setSku_id() {
			return sku_id;
		}

		public void setSku_id(String sku_id) {
			this.sku_id = sku_id;
		}

		public void setUpdate_time(String update_time) {
			this.update_time = update_time;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setVersion(int version) {
			this.version = version;
		}
	}
}

/*
 * Data holder pairing an int type code with a nested DataBean of payload fields. The public
 * constants list the codes that type may carry, in the ranges 1 to 20, 100 to 105 and 201 to 203.
 * Each accessor only reads or writes its field, and nothing here checks type against the
 * constants, so setType accepts any int.
 */
package com.obvelix.three.net.bean;

public class ParamBean {

	/**
	 * These are plain ints with no enum behind them, so two codes must never share a number, and
	 * each group keeps to its own range.
	 */
	public static final int NEED_DIALOG = 1;
	public static final int SHARE_FACEBOOK = 2;
	public static final int PAY_GOOGLE = 3;
	public static final int LOGOUT_GOOGLE = 4;
	public static final int LOGOUT_FACEBOOK = 5;
	public static final int LOGIN_VISITOR = 6;
	public static final int LOGIN_USER = 7;
	public static final int LOGIN_GOOGLE = 8;
	public static final int LOGIN_FACEBOOK = 9;
	public static final int REGISTER = 10;
	public static final int LOGOUT = 11;
	public static final int LOGGING = 12;
	public static final int ACHIEVE_LEVEL = 13;
	public static final int LEVEL_UP = 14;
	public static final int SPEND_COIN = 15;
	public static final int EARN_COIN = 16;
	public static final int UPGRADE = 17;
	public static final int SERVER = 18;
	public static final int Roleinfo = 20;


	public static final int CloseWelcome = 100;
	public static final int Paycenter = 101;
	public static final int Pay_kimoji = 102;
	public static final int isGuest_kimoji = 103;
	public static final int linkAccount_kimoji = 104;
	public static final int Pay_ero = 105;


	public static final int BuyGold_ero = 201;
	public static final int Gm_ero = 202;
	public static final int ReloadUser_ero = 203;


	/**
	 * This is null until set or bound, whatever the type code is.
	 */
	private DataBean data;
	/**
	 * It defaults to 0, which matches none of the codes, so an unset or missing type differs from
	 * every defined one.
	 */
	private int type;

	public DataBean getData() {
		return data;
	}

	public int getType() {
		return type;
	}

	public void setData(DataBean data) {
		this.data = data;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * This is static so it can be created without an outer ParamBean. It is one flat set of
	 * optional fields, most of them strings.
	 */
	public static class DataBean {
		private String coin;
		private String description;
		private String diamond;
		private String imageUrl;
		private String item_name;
		private int level;
		private String name;
		private String out_trade_no;
		/**
		 * Unlike its siblings, this is public and has no accessors, so callers must use the field
		 * itself. Gson binds it like the private ones.
		 */
		public String paycallback;
		private String pname;
		/**
		 * This is a long rather than an int, so values above 2147483647 fit, and it stays 0 when
		 * never set.
		 */
		private long price;
		private int server;
		private String share_content;
		/**
		 * An unset share_type reads as 0, the same as an explicit 0.
		 */
		private int share_type;
		private String sku_id;
		private String through;
		private String time;

		public String getCoin() {
			return coin;
		}

		public String getDescription() {
			return description;
		}

		public String getDiamond() {
			return diamond;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public String getItem_name() {
			return item_name;
		}

		public int getLevel() {
			return level;
		}

		public String getName() {
			return name;
		}

		public String getOut_trade_no() {
			return out_trade_no;
		}

		public String getPname() {
			return pname;
		}

		public long getPrice() {
			return price;
		}

		public int getServer() {
			return server;
		}

		public String getShare_content() {
			return share_content;
		}

		public int getShare_type() {
			return share_type;
		}

		public String getSku_id() {
			return sku_id;
		}

		public String getThrough() {
			return through;
		}

		public String getTime() {
			return time;
		}

		public void setCoin(String coin) {
			this.coin = coin;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public void setDiamond(String diamond) {
			this.diamond = diamond;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public void setItem_name(String item_name) {
			this.item_name = item_name;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setOut_trade_no(String out_trade_no) {
			this.out_trade_no = out_trade_no;
		}

		public void setPname(String pname) {
			this.pname = pname;
		}

		public void setPrice(long price) {
			this.price = price;
		}

		public void setServer(int server) {
			this.server = server;
		}

		public void setShare_content(String share_content) {
			this.share_content = share_content;
		}

		public void setShare_type(int share_type) {
			this.share_type = share_type;
		}

		public void setSku_id(String sku_id) {
			this.sku_id = sku_id;
		}

		public void setThrough(String through) {
			this.through = through;
		}

		public void setTime(String time) {
			this.time = time;
		}
	}
}

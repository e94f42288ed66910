package com.calteria.auth.model;

// 合成的辅助类
public class BestPlayer_$$ExternalSynthetic0 {
}

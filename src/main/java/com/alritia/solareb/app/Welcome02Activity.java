package com.alritia.solareb.app;

/**
 * 退出登录后的启动页：即 Welcome。
 */
public class Welcome02Activity extends Welcome {
}

package com.syritia.stubs;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the phone's GL driver: a GL10 whose every call does nothing (a call that returns
 * a number returns 0). Nothing here can look at a GL frame.
 */
public class NoOpGL {
	public static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(0) : null);
	}
}

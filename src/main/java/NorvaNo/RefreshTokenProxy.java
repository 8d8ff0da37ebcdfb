/*
 * Adapts a target object to TokenRefresher by calling its refreshToken(Map) through a MethodProxy
 * slot and wrapping the returned Map in a success outcome.
 */
package NorvaNo;

import java.util.Map;

/**
 * 【代理类进行刷新令牌操作】
 */
public class RefreshTokenProxy implements TokenRefresher {
	private static final Class MAP_TYPE = java.util.Map.class;
	private MethodProxy proxy;	
	
	public RefreshTokenProxy(Object target) throws Exception {
		this.proxy = new MethodProxy(target, 1);
		this.proxy.register(0, "refreshToken", new Class[] {MAP_TYPE});
	}

	@Override
	public ProxyResult.Outcome refresh(Map props) throws Exception {
		java.util.Map result = (java.util.Map)this.proxy.invoke(0, props);
		return new ProxyResult.Success(result);
	}
}

/*
 * Blocks any action invocation whose session has no username and returns the LOGIN result instead
 * of running the action; init and destroy only log.
 */
package com.calsator.action;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.Interceptor;

import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthenticationInterceptor implements Interceptor{
	
	final static Logger LOGGER = LogManager.getLogger(AuthenticationInterceptor.class);
	
	@Override
	public void destroy() {
		
		LOGGER.debug("AuthenticationInterceptor destroy");
		
	}

	@Override
	public void init() {
		LOGGER.debug("AuthenticationInterceptor init");
		
	}

	@Override
	public String intercept(ActionInvocation invocation) throws Exception {
		
		Map<String, Object> session = invocation.getInvocationContext().getSession();
		 
		// A missing username key and one mapped to null both count as not logged in, and the
		// framework then looks up LOGIN as the result name.
		if(ObjectUtils.equals(session.get("username"), null)){
			
			System.out.println("Redirecting to login");
			return "LOGIN";
		}
		else{
		return invocation.invoke();}
	}

}

package com.pelvaro.mvpn.o;

import android.content.Context;
import android.os.Build;

import com.android.dx.stock.ProxyBuilder;
import com.pelvaro.mvpn.diagnostics.DebugLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

public class ProxyFactory {
	
	/**
	 * Builds a dexmaker proxy subclass of proxyClass whose generated dex is cached in the app
	 * cache directory; only the listed methods go to the handler.
	 */
	public static ProxyBuilder<?> createProxyBuilder(Context callingContext,
			Class<?> proxyClass, InvocationHandler invocationHandler,
			Method[] methodsToOverrideArr, boolean constructorArgsFromWebViewClient) {
		
		ProxyBuilder<?> proxyBuilder = ProxyBuilder.forClass(proxyClass)
				.dexCache(citrix.android.content.Context.getCacheDir(callingContext))
				.handler(invocationHandler);
		
		// Whichever constructor reflection lists first is used; no-arg constructors skip argument
		// setup entirely.
		Constructor<?> constructor = proxyClass.getDeclaredConstructors()[0];
		constructor.setAccessible(true);
		Class<?>[] constructorArgTypes = constructor.getParameterTypes();
		
		DebugLogger.TraceLog.debug10("Setup ProxyBuilder with copyData: "+ constructorArgsFromWebViewClient);
		
		if(constructorArgTypes!= null && constructorArgTypes.length > 0){
			
			Object[] constructorArgValues;
			
			// Copying needs Parameter metadata, which Android provides only from API 26 (O).
			if(constructorArgsFromWebViewClient && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)	//This parameter will indicate if we need to refer the original WebViewClient
				constructorArgValues = copiedConstructorArgs(callingContext, constructorArgTypes, invocationHandler,
						constructor);
			else
				constructorArgValues = defaultConstructorArgs(callingContext, constructorArgTypes);
			
			proxyBuilder.constructorArgTypes(constructorArgTypes)
				.constructorArgValues(constructorArgValues);
		}
		
		proxyBuilder.onlyMethods(methodsToOverrideArr);
		return proxyBuilder;
	}
	
	/**
	 * Placeholder arguments: numeric primitives get zero, char 'a', boolean false; object
	 * parameters get callingContext when its type fits, otherwise null.
	 */
	private static Object[] defaultConstructorArgs(Context callingContext, Class<?>[] constructorArgTypes) {
		
		Object[] constructorArgValues = new Object[constructorArgTypes.length];
		for (int i = 0; i < constructorArgTypes.length; i++) {
			
			if (constructorArgTypes[i].isPrimitive()) {
				
				if (constructorArgTypes[i] == Integer.TYPE) {
					constructorArgValues[i] = new Integer(0);
					
				} else if (constructorArgTypes[i] == Byte.TYPE) {
					constructorArgValues[i] = new Byte((byte) 0);
					
				} else if (constructorArgTypes[i] == Character.TYPE) {
					constructorArgValues[i] = new Character('a');
					
				} else if (constructorArgTypes[i] == Float.TYPE) {
					constructorArgValues[i] = new Float(0);
					
				} else if (constructorArgTypes[i] == Boolean.TYPE) {
					constructorArgValues[i] = new Boolean(false);
					
				} else if (constructorArgTypes[i] == Long.TYPE) {
					constructorArgValues[i] = new Long(0);
					
				} else if (constructorArgTypes[i] == Short.TYPE) {
					constructorArgValues[i] = new Short((short) 0);
				}
				
			} else { //Object param
				
				if (constructorArgTypes[i].isInstance(callingContext)) {
					constructorArgValues[i] = callingContext;
					
				} else {
					constructorArgValues[i] = null;
				}
			}
		}
		return constructorArgValues;
	}
	
	/**
	 * Reads the handler's "webViewClient" field, then fills each parameter from that object's
	 * field with the same name. Without compiled parameter names the lookup throws, falling back
	 * to matching by type.
	 */
	private static Object[] copiedConstructorArgs(Context callingContext, Class<?>[] constructorArgTypes, InvocationHandler invocationHandler, Constructor<?> constructor) {
		
		Object[] constructorArgValues = new Object[constructorArgTypes.length];
		try {
			Field wvcField = invocationHandler.getClass().getDeclaredField("webViewClient");
			wvcField.setAccessible(true);
			Object wvcObj = wvcField.get(invocationHandler);
			
			Parameter[] parameters = constructor.getParameters();
			if(parameters!= null && parameters.length > 0){
				
				for (int i = 0; i < constructorArgTypes.length; i++) {
					Parameter param = parameters[i];
					Field declaredField = wvcObj.getClass().getDeclaredField(param.getName());
					declaredField.setAccessible(true);
					constructorArgValues[i] = declaredField.get(wvcObj);
				}
			}
		}
		catch (Exception e) {
			DebugLogger.TraceLog.warning("Failed to retrieve original values from WebViewClient constructor.", e);
			defaultConstructorArgs(callingContext, constructorArgTypes);
			constructorArgValues = copyFieldValues(constructorArgTypes, invocationHandler);
		}
		return constructorArgValues;
	}
	
	/**
	 * Each slot takes a field value whose type name matches exactly; with several matches the last
	 * field listed wins, and unmatched slots stay null. An exception leaves the remaining slots
	 * null.
	 */
	private static Object[] copyFieldValues(Class<?>[] constructorArgTypes, InvocationHandler invocationHandler) {
		Object[] constructorArgValues = new Object[constructorArgTypes.length];
		
		try {
			Field wvcField = invocationHandler.getClass().getDeclaredField("webViewClient");
			wvcField.setAccessible(true);
			Object wvcObj = wvcField.get(invocationHandler);
			Field[] declaredFields = wvcObj.getClass().getDeclaredFields();
			
			if (declaredFields.length > 0 && constructorArgTypes.length > 0) {
				for (int i = 0; i < constructorArgTypes.length; i++) {
					
					for(Field field : declaredFields) {
						field.setAccessible(true);
						if (field.getType().getTypeName().equals(constructorArgTypes[i].getTypeName())) {
							constructorArgValues[i] = field.get(wvcObj);
						}
					}
				}
			}
		}
		catch (Exception e) {
			DebugLogger.TraceLog.warning("Failed to retrieve original values from WebViewClient constructor.", e);
		}
		
		return constructorArgValues;
	}
}

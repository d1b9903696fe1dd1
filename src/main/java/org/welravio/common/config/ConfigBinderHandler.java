/*
 * Builds an instance of a class from a properties resource. It loads the file, calls the
 * no-argument constructor even if private, and sets each CustomConfigValue field from the matching
 * property, converted to the field's type.
 */
package org.welravio.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;

public class ConfigBinderHandler {
	public static <T> BaseResult<T, IBaseStatus> bind(Class<T> clazz, String propertiesPath) {
		Properties properties = new Properties();
		// Resolved relative to the class's package unless the path starts with a slash; a missing
		// resource returns PARAM_ERROR instead of throwing.
		try (InputStream in = clazz.getResourceAsStream(propertiesPath)) {
			if (in == null) {
				return BaseResult.error(BaseStatusImp.PARAM_ERROR);
			}
			properties.load(in);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		try {
			Constructor<T> declaredConstructor = clazz.getDeclaredConstructor();
			declaredConstructor.setAccessible(true);
			T instance = declaredConstructor.newInstance();
			for(Field declaredField : clazz.getDeclaredFields()) {
				CustomConfigValue annotation = declaredField.getAnnotation(CustomConfigValue.class);
				if(annotation != null) {
					String param = annotation.value();
						if(param == null || param.isEmpty()) {
							param = declaredField.getName();
						}
					String value = properties.getProperty(param);
					// An absent key leaves the field's constructed value untouched.
					if(value != null) {
						declaredField.setAccessible(true);
						// 对基本类型进行转换
						if(declaredField.getType() == int.class || declaredField.getType() == Integer.class) {
							// For example, port=8080 sets 8080; non-numeric text throws
							// NumberFormatException out of bind.
							declaredField.set(instance, Integer.parseInt(value));
						} else if(declaredField.getType() == boolean.class || declaredField.getType() == Boolean.class) {
							// Only "true", in any letter case, gives true; any other text gives
							// false.
							declaredField.set(instance, Boolean.parseBoolean(value));
						} else {
							// Other field types get the raw String, so the field must be
							// assignable from String.
							declaredField.set(instance, value);
						}
					}
				}
			}
			return BaseResult.okData(instance);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
	}
}

/*
 * Wraps an implementation in a JDK dynamic proxy whose calls go to a ValidationHandler built
 * around the target.
 */
package org.welravio.common.validate;

import java.lang.reflect.Proxy;

/**
 * 为接口创建校验代理：参数校验由 ValidationHandler 按接口方法上的注解完成。
 */
public class ValidatorFactory {

    public static <T> T createValidator(Class<T> interfaceType, T target) {
        // Refuses a class type or a null target; the proxy implements only this interface, never
        // the target's class.
        if (!interfaceType.isInterface() || !interfaceType.isInstance(target)) {
            throw new IllegalArgumentException("target must implement interface " + interfaceType.getName());
        }
        return interfaceType.cast(Proxy.newProxyInstance(interfaceType.getClassLoader(),
                new Class<?>[]{interfaceType}, new ValidationHandler(target)));
    }
}

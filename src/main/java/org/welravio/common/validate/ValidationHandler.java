/*
 * Acts as a dynamic-proxy handler that validates annotated arguments before forwarding the call to
 * the wrapped target. invoke walks each parameter's annotations in order and hands them to
 * checkParam. The first failing check is returned as the call's result, and in that case the
 * target is not called. checkParam handles ParamNotNull and CustomPattern directly and, for
 * CustomBeanPattern, applies itself to each field of the argument. Calls that pass every check are
 * made on the target while holding a lock shared by all calls through this handler.
 */
package org.welravio.common.validate;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.common.validate.annotation.CustomBeanPattern;
import org.welravio.common.validate.annotation.CustomPattern;
import org.welravio.common.validate.annotation.ParamNotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationHandler implements InvocationHandler {
    private final Object target;

    public ValidationHandler(Object target) {
        this.target = target;
    }

    Logger log = LoggerFactory.getLogger(ValidationHandler.class);
    /**
     * One lock per handler, so calls forwarded through the same handler run one at a time.
     */
    ReentrantLock reentrantLock = new ReentrantLock();
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Parameter[] parameters = method.getParameters();
        for(int i = 0 ;i<parameters.length;i++){
            Annotation[] annotations = parameters[i].getAnnotations();
            for(Annotation annotation : annotations){
                BaseResult<Object,BaseStatusImp> checkRsp =checkParam(annotation,args[i]);
                // The error result replaces the method's own return value, so the proxied method's
                // return type must be able to hold a BaseResult.
                if(!checkRsp.getResult()){
                    return checkRsp;
                }
            }
        }

        reentrantLock.lock();
        try {
            // Exceptions from the target arrive wrapped in InvocationTargetException, and the
            // finally block releases the lock whether the call returns or throws.
            return method.invoke(target, args);
        } finally {
            reentrantLock.unlock();
        }
    }

    /**
     * Returns ok for any annotation that is none of the three handled kinds.
     */
    private BaseResult< Object,BaseStatusImp> checkParam(Annotation annotation,Object arg) throws IllegalAccessException {

        if(annotation instanceof ParamNotNull){
            // Only null and the empty string are rejected; a string of spaces passes.
            if(arg == null || "".equals(arg)){
                BaseResult<Object,BaseStatusImp> errorRsp = BaseResult.error(BaseStatusImp.PARAM_ERROR);
                errorRsp.setMsg(((ParamNotNull) annotation).message());
                return errorRsp;
            }
        }else if(annotation instanceof CustomPattern){

            // Pattern.matches requires the whole value to match; null and non-string arguments
            // skip this check, so pair it with ParamNotNull to reject null.
            if(arg instanceof String){
                String value = (String) arg;
                String regex = ((CustomPattern) annotation).regex();
                if(!Pattern.matches(regex,value)){
                    BaseResult<Object,BaseStatusImp> error =BaseResult.error(BaseStatusImp.PARAM_ERROR);
                    error.setMsg(((CustomPattern) annotation).message());
                    return error;
                }
            }

        }else if (annotation instanceof CustomBeanPattern){


            // Every declared field value is checked by its own annotations, so fields that are not
            // strings pass CustomPattern; a null bean fails with NullPointerException.
            Field[] fields = arg.getClass().getDeclaredFields();
            for(Field field : fields){
                 Annotation[] fieldAnnotations =field.getAnnotations();
                 field.setAccessible(Boolean.TRUE);
                 Object value = field.get(arg);
                 for(Annotation fieldAnnotation: fieldAnnotations){
                     // CustomBeanPattern can only sit on parameters, so a field can trigger only
                     // the ParamNotNull and CustomPattern branches, and nesting stops at one
                     // level.
                     BaseResult<Object,BaseStatusImp> fieldCheck =checkParam(fieldAnnotation,value);
                     if(!fieldCheck.getResult()){
                         return fieldCheck;
                     }
                 }
            }

        }

        return BaseResult.ok();
    }
}

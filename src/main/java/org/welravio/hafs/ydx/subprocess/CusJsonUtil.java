/*
 * Thin wrappers over fastjson that turn objects into JSON text or bytes and parse JSON text or
 * bytes back into typed objects and lists.
 */
package org.welravio.hafs.ydx.subprocess;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;

import org.welravio.common.rsp.BaseResult;

public class CusJsonUtil {



    /**
     * Pretty-prints the result and writes null fields as null instead of dropping them, so absent
     * values still appear as keys.
     */
    public static String printJsonResult(BaseResult baseResult) {

        return JSON.toJSONString(baseResult,
                SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue);

    }

    /**
     * SortField orders properties by name, so equal beans give the same text; the byte variant
     * below uses the same ordering.
     */
    public static <T> String toJSONStringBySortField(T bean){
        return JSON.toJSONString(bean, SerializerFeature.SortField);
    }
    public static <T> byte[] toJSONByteBySortField(T bean){
        return JSON.toJSONBytes(bean, SerializerFeature.SortField);
    }

    public static<T> T parseObjectFromByte(byte[] data,Class<T> clazz){
        return JSON.parseObject(data, clazz);
    }

    public static<T> T parseObjectFromString(String data,Class<T> clazz){
        return JSON.parseObject(data, clazz);
    }

    public static<T> List<T> parseArrayFromString(String jsonString,Class<T> clazz){
        return JSON.parseArray(jsonString, clazz);
    }




}

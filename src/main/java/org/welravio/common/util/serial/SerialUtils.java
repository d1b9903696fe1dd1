/*
 * Converts an object to bytes and back by reflection, using only its declared fields marked with
 * TLVTag. serial writes each non-null marked field as one record, and deserialize reads records
 * back into a fresh instance made by the public no-argument constructor. buildFieldMap maps tag
 * numbers to fields for the reading side, so a tag written by serial finds the same field again.
 * Only Integer, String and byte[] values are encoded, and inherited fields are not visited because
 * getDeclaredFields lists only the class's own fields.
 */
package org.welravio.common.util.serial;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;

/**
 * Writes and reads fields marked with TLVTag as records of a 2-byte tag, a 1-byte type, a 4-byte
 * length and the value, all big-endian.
 */
public class SerialUtils {
    private SerialUtils(){}

    /**
     * Type codes written after the tag; deserialize switches on them to choose how to read the
     * value.
     */
    private static final byte TYPE_INT = 0x01;
    private static final byte TYPE_STR = 0x02;
    private static final byte TYPE_BYTES = 0x03;


    /**
     * Returns PARAM_ERROR when a marked field holds a type other than Integer, String or byte[];
     * stream and reflection failures are rethrown unchecked. Example: an Integer field with tag 5
     * and value 7 yields 00 05 01 00 00 00 04 00 00 00 07.
     */
    public static BaseResult<byte[],IBaseStatus> serial(Object obj){

        try(ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(byteArrayOutputStream)
        ) {
            Field[] declaredFields = obj.getClass().getDeclaredFields();
            for(Field declaredField : declaredFields){
                TLVTag annotation = declaredField.getAnnotation(TLVTag.class);
                if(annotation != null){
                    declaredField.setAccessible(Boolean.TRUE);
                    short tagValue = annotation.value();
                    Object fieldValue = declaredField.get(obj);
                    if(fieldValue != null){
                        // 空值字段不写入标签，避免只有标签没有类型和长度
                        dos.writeShort(tagValue);
                        if(fieldValue instanceof Integer){
                            Integer intData = (Integer) fieldValue;
                            dos.writeByte(TYPE_INT);
                            dos.writeInt(4);
                            dos.writeInt(intData);
                        }else if(fieldValue instanceof String){
                            // The length written is the UTF-8 byte count, not the character count,
                            // so the string "é" gets length 2.
                            byte[] strBytes = String.valueOf(fieldValue).getBytes(StandardCharsets.UTF_8);
                            dos.writeByte(TYPE_STR);
                            dos.writeInt(strBytes.length);
                            dos.write(strBytes);
                        }else if(fieldValue instanceof byte[]){
                            byte[] bytesData = (byte[]) fieldValue;
                            dos.writeByte(TYPE_BYTES);
                            dos.writeInt(bytesData.length);
                            dos.write(bytesData);
                        }else{
                            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
                        }
                    }
                }
            }
            // Flushing makes sure everything written through dos has reached the byte array before
            // it is copied out.
            dos.flush();

            return BaseResult.okData(byteArrayOutputStream.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Reads records in order until fewer than 7 bytes remain; trailing bytes too short for a
     * header are ignored. Records whose tag has no field, or whose type does not match the field's
     * type, are consumed and dropped. Throws if the class lacks a public no-argument constructor
     * or if a length is negative or exceeds the remaining bytes.
     */
    public static <T> T deserialize(byte[] data, Class<T> clazz) throws Exception {
        Map<Short, Field> tag2field = buildFieldMap(clazz);
        ByteBuffer buf = ByteBuffer.wrap(data);
        Constructor<T> constructor = clazz.getConstructor();
        T obj = constructor.newInstance();

        while (buf.remaining() >= 2 + 1 + 4) {
            short tag = buf.getShort();
            byte type = buf.get();
            int len = buf.getInt();
            // Checking the length against the remaining bytes stops a corrupt length from causing
            // a huge allocation or a buffer underflow further down.
            if (len < 0 || len > buf.remaining()) throw new IOException("长度字段不合法 TVLTag=" + tag);

            Field f = tag2field.get(tag);
            switch (type) {
                case TYPE_INT: {
                    int v = buf.getInt();
                    // Both a primitive int field and an Integer field, which serial writes, are set.
                    if (f != null && (f.getType() == int.class || f.getType() == Integer.class)) {
                        f.setAccessible(true);
                        f.set(obj, v);
                    }
                    break;
                }
                case TYPE_STR: {
                    byte[] bytes = new byte[len];
                    buf.get(bytes);
                    if (f != null && f.getType() == String.class) {
                        f.setAccessible(true);
                        f.set(obj, new String(bytes, StandardCharsets.UTF_8));
                    }
                    break;
                }
                case TYPE_BYTES: {
                    byte[] bytes = new byte[len];
                    buf.get(bytes);
                    if (f != null && f.getType() == byte[].class) {
                        f.setAccessible(true);
                        f.set(obj, bytes);
                    }
                    break;
                }
                default:
                    // 未知类型跳过
                    buf.position(buf.position() + len);
            }
        }
        return obj;
    }

    /**
     * If two fields share a tag, the later one in getDeclaredFields order wins, because put
     * replaces the earlier entry.
     */
    private static Map<Short, Field> buildFieldMap(Class<?> c) {
        Map<Short, Field> map = new HashMap<>();
        for (Field f : c.getDeclaredFields()) {
            TLVTag ann = f.getAnnotation(TLVTag.class);
            if (ann != null) {
                map.put(ann.value(), f);
            }
        }
        return map;
    }
}

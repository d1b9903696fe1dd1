package org.welravio.skf.cli;

/**
 * SKF(Smart Key Framework), <br>
 * 
 * SKF是从智能密钥设备操作系统的角度，对安全设备提供统一的访问控制接口，从而有效的管理智能密钥设备节省了大量的工作量和时间，同时也简化了安全设备的使用
 * 
 * 
 */
public interface SKFNativeApi {
	
}

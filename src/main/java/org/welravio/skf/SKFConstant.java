package org.welravio.skf;

/**
 * Permission type values; the user type is 1 and the admin type is 0.
 */
public class SKFConstant {

  /**
   * USER_TYPE 用户权限<br/>
   * ADMIN_TYPE 管理员权限
   */
  public static final int USER_TYPE = 1, ADMIN_TYPE = 0;
  

}

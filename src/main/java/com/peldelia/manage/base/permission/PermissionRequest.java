/*
 * Lets a callback continue or abandon a pending permission request.
 */
package com.peldelia.manage.base.permission;

/*
申请权限的接口
*/
public interface PermissionRequest {
    void proceed();
    void cancel();
}

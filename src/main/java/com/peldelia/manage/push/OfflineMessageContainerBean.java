/*
 * Plain holder whose only field carries an OfflineMessageBean entity.
 */
package com.peldelia.manage.push;

public class OfflineMessageContainerBean {
    public OfflineMessageBean entity;
}

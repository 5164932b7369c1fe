package com.peldelia.manage.push;

/**
 * The entity of an offline push; the app only checks that one is present.
 */
public class OfflineMessageBean {
}

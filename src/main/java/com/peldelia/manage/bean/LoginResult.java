/*
 * Read-only holder of a login answer: the session token plus a nested User carrying the IM
 * identity (userId, userSig) and profile fields. There are no setters or constructors, so the
 * fields can only be filled by reflection, such as a JSON converter matching their names.
 */
package com.peldelia.manage.bean;

/**
 * The data of a successful login: the token and the user.
 */
public class LoginResult {
    private String token;
    private User user;

    public String getToken() {
        return token;
    }

    public User getUser() {
        return user;
    }

    public static class User {
        private String userId;
        private String userSig;
        private String avatarImgUrl;
        private String nickname;
        private String mobile;

        public String getUserId() {
            return userId;
        }

        public String getUserSig() {
            return userSig;
        }

        public String getAvatarImgUrl() {
            return avatarImgUrl;
        }

        public String getNickname() {
            return nickname;
        }

        public String getMobile() {
            return mobile;
        }
    }
}

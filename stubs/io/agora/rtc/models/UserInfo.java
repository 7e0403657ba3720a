// Stand-in for Agora's io.agora.rtc.models.UserInfo: an RTC uid and its user account.
package io.agora.rtc.models;

public class UserInfo {
    public int uid;
    public String userAccount;
}

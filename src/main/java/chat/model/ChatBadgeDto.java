/*
 * Plain badge values that ChatSettingDto copies to and from ChatBadge.
 */
package chat.model;

public class ChatBadgeDto {
    public String label;
    public int level;
    public Boolean enabled;
}

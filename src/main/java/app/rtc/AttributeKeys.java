package app.rtc;

/**
 * The RTM channel attribute key of each seat: seat i is stored under seatKeys[i].
 */
public final class AttributeKeys {
    public static final String[] seatKeys = {
            "seat0", "seat1", "seat2", "seat3", "seat4", "seat5", "seat6", "seat7", "seat8", "seat9"
    };
}

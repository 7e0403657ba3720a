// Stand-in for Agora's cloud service behind the RTC and RTM SDKs: tokens, user ids and one callback thread, in process.
package io.agora.cloud;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class AgoraCloud {
    public static final Object LOCK = new Object();
    /** Lifetime of the tokens issued from now on (a test may shorten it). */
    public static volatile long tokenTtlMillis = 24L * 3600 * 1000;

    private static final String TAG = "AgoraCloud";
    private static final ScheduledExecutorService callbacks = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "agora-callbacks");
        t.setDaemon(true);
        return t;
    });
    private static final Map<String, Token> tokens = new HashMap<>();
    private static final Map<String, Integer> uids = new HashMap<>();
    private static final Map<Integer, String> accounts = new HashMap<>();

    public static final class Token {
        public final String value, kind, userId, roomId;
        public final long issuedAt, expiresAt;

        Token(String value, String kind, String userId, String roomId, long issuedAt, long expiresAt) {
            this.value = value; this.kind = kind; this.userId = userId; this.roomId = roomId;
            this.issuedAt = issuedAt; this.expiresAt = expiresAt;
        }

        /** When a holder is warned before expiry: 30 s before, or half-way for shorter tokens. */
        public long warnAt() {
            return expiresAt - Math.min(30_000L, (expiresAt - issuedAt) / 2);
        }
    }

    public static String issueRtmToken(String userId) {
        return issue("rtm", userId, null);
    }

    public static String issueRtcToken(String userId, String roomId) {
        return issue("rtc", userId, roomId);
    }

    private static String issue(String kind, String userId, String roomId) {
        long now = System.currentTimeMillis();
        Token t = new Token(kind + "-" + UUID.randomUUID(), kind, userId, roomId, now, now + tokenTtlMillis);
        synchronized (LOCK) {
            tokens.put(t.value, t);
        }
        Log.d(TAG, "issued " + kind + " token for " + userId + (roomId == null ? "" : " in " + roomId));
        return t.value;
    }

    /** The token if it was issued for this kind, user (and room) and has not expired, else null. */
    public static Token valid(String token, String kind, String userId, String roomId) {
        synchronized (LOCK) {
            Token t = token == null ? null : tokens.get(token);
            if (t == null || !t.kind.equals(kind) || !t.userId.equals(userId)
                    || (roomId != null && !roomId.equals(t.roomId)) || t.expiresAt <= System.currentTimeMillis()) {
                Log.d(TAG, "rejected " + kind + " token for " + userId);
                return null;
            }
            return t;
        }
    }

    /** The RTC uid of an account, given on its first join. */
    public static int uidOf(String account) {
        synchronized (LOCK) {
            Integer uid = uids.get(account);
            if (uid == null) {
                uid = 1000 + uids.size();
                uids.put(account, uid);
                accounts.put(uid, account);
            }
            return uid;
        }
    }

    public static Integer knownUid(String account) {
        synchronized (LOCK) {
            return uids.get(account);
        }
    }

    public static String accountOf(int uid) {
        synchronized (LOCK) {
            return accounts.get(uid);
        }
    }

    /** Runs r on the callback thread, after everything posted before it. */
    public static void post(Runnable r) {
        callbacks.execute(guard(r));
    }

    public static void at(long timeMillis, Runnable r) {
        callbacks.schedule(guard(r), Math.max(0, timeMillis - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    }

    public static ScheduledFuture<?> every(long periodMillis, Runnable r) {
        return callbacks.scheduleAtFixedRate(guard(r), periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    private static Runnable guard(Runnable r) {
        return () -> {
            try {
                r.run();
            } catch (Throwable t) {
                Log.e(TAG, "callback failed", t);
            }
        };
    }
}

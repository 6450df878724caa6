package ru.lorvator.keepers;

/**
 * The player as the app knows it: the game's user id, the push token and whether the backend
 * still has to be told about them. Kept in memory for the life of the process.
 */
public class User {

    private static final User INSTANCE = new User();

    private String id;
    private String firebaseToken;
    private boolean needToUpdate;

    public static User get() {
        return INSTANCE;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirebaseToken() {
        return firebaseToken;
    }

    public void setFirebaseToken(String firebaseToken) {
        this.firebaseToken = firebaseToken;
    }

    public boolean isNeedToUpdate() {
        return needToUpdate;
    }

    public void setNeedToUpdate(boolean needToUpdate) {
        this.needToUpdate = needToUpdate;
    }

    public void markForUpdate() {
        needToUpdate = true;
    }
}

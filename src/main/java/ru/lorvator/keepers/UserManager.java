/*
 * Sends a user's push token to the backend at most once per update flag. The flag is cleared
 * first, and the request is sent only when the id and the token are both set.
 */
package ru.lorvator.keepers;

public class UserManager {

    public static void process(User user) {
        if (user.isNeedToUpdate()) {
            user.setNeedToUpdate(false);
            if (user.getId() != null && user.getFirebaseToken() != null) {
                ApiManager.updateUserToken(user.getId(), user.getFirebaseToken());
            }
        }
    }
}

/*
 * Builds the updateFirebaseToken url from the user id and the token held by User.get(). It posts
 * the url on AsyncTask's background executor and ignores the response.
 */
package ru.lorvator.keepers;

import android.os.AsyncTask;

import ru.lorvator.keepers.util.HttpUtil;

public class ApiManager {

    public static void updateUserToken(String userId, String firebaseToken) {
        AsyncTask.execute(new Runnable() {
            @Override public void run() {
                String url = Api.create().updateFirebaseToken(userId, User.get().getFirebaseToken())
                                .build();
                HttpUtil.doPost(url, null);
            }
        });
    }
}

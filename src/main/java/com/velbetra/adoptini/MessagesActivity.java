/*
 * Shows the messages screen by placing a new MessagesFragment into the container view of its
 * layout when the activity is created.
 */
package com.velbetra.adoptini;

import Fragments.MessagesFragment;

import android.os.Bundle;

public class MessagesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        getSupportFragmentManager().beginTransaction().replace(R.id.container, new MessagesFragment()).commit();
    }
}

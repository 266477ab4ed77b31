// Stand-in for Firebase Cloud Messaging's component registrar: makes FirebaseApp.get(FirebaseMessaging.class) give the stand-in.
package com.google.firebase.messaging;

import com.google.firebase.FirebaseApp;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;
import java.util.Collections;
import java.util.List;

public class FirebaseMessagingRegistrar implements ComponentRegistrar {
    @Override
    public List<Component<?>> getComponents() {
        // Depends only on FirebaseApp, while the real registrar also requires Firebase
        // installations.
        return Collections.singletonList(Component.builder(FirebaseMessaging.class)
                .add(Dependency.required(FirebaseApp.class))
                .factory(container -> new FirebaseMessaging(container.get(FirebaseApp.class)))
                .build());
    }
}

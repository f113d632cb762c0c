/*
 * Holds a string map and publishes it through a subject seeded with that same map, so subscribers
 * receive the live map instance on subscribe and after each update, not a copy.
 */
package com.meldevio.mnc_support;

import io.reactivex.subjects.BehaviorSubject;

import java.util.HashMap;

class StateKeeper {
    private final HashMap<String, String> state = new HashMap<>();
    private final BehaviorSubject<HashMap<String, String>> stateSubject = BehaviorSubject.createDefault(state);

    synchronized BehaviorSubject<HashMap<String, String>> observeStateChange() {
        return stateSubject;
    }

    synchronized String get(String key) {
        synchronized (state) {
            return state.containsKey(key) ? state.get(key) : null;
        }
    }

    synchronized void update(String key, String value) {
        synchronized (state) {
            state.put(key, value);
        }
        stateSubject.onNext(state);
    }
}

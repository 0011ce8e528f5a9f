/*
 * Stand-in for the Bindroid library (com.bindroid), which no served registry has: a small
 * replacement with only the members this app calls. See README.md.
 */
package com.bindroid.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.bindroid.BindingMode;
import com.bindroid.trackable.TrackableField;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Binds a view property to a model property: the view's setter ("set" + viewProperty) gets what
 * the model's getter ("get" + modelProperty) returns, now and whenever a TrackableField that the
 * getter read changes.
 */
public final class UiBinder {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** The live binding of each view property; binding it again replaces the earlier one. */
    private static final Map<View, Map<String, Binding>> BOUND = new WeakHashMap<>();

    private UiBinder() {
    }

    public static void bind(Activity activity, int viewId, String viewProperty, Object model,
                            String modelProperty, BindingMode mode) {
        bind(activity.findViewById(viewId), viewProperty, model, modelProperty);
    }

    public static void bind(View root, int viewId, String viewProperty, Object model,
                            String modelProperty, BindingMode mode) {
        bind(root.findViewById(viewId), viewProperty, model, modelProperty);
    }

    private static void bind(View view, String viewProperty, Object model, String modelProperty) {
        Binding binding = new Binding(view, viewProperty, model, modelProperty);
        Map<String, Binding> ofView = BOUND.computeIfAbsent(view, v -> new HashMap<>());
        Binding earlier = ofView.put(viewProperty, binding);
        if (earlier != null) {
            earlier.replaced = true;
        }
        binding.evaluate();
    }

    /** Run by a changed field from any thread: evaluates again on the main thread. */
    private static final class Binding implements Runnable {
        private final View view;
        private final String viewProperty;
        private final Object model;
        private final String modelProperty;
        private volatile boolean replaced;

        Binding(View view, String viewProperty, Object model, String modelProperty) {
            this.view = view;
            this.viewProperty = viewProperty;
            this.model = model;
            this.modelProperty = modelProperty;
        }

        @Override
        public void run() {
            if (!replaced) {
                MAIN.post(this::evaluate);
            }
        }

        void evaluate() {
            if (replaced) {
                return;
            }
            TrackableField.track(this, () -> {
                Object value;
                try {
                    Method getter = model.getClass().getMethod("get" + modelProperty);
                    getter.setAccessible(true);
                    value = getter.invoke(model);
                } catch (ReflectiveOperationException e) {
                    // The getter failed, e.g. on a field that is still unset: the view stays as it is.
                    return;
                }
                apply(value);
            });
        }

        private void apply(Object value) {
            for (Method setter : view.getClass().getMethods()) {
                if (setter.getName().equals("set" + viewProperty) && setter.getParameterCount() == 1
                        && accepts(setter.getParameterTypes()[0], value)) {
                    try {
                        setter.invoke(view, value);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("set" + viewProperty + " failed", e);
                    }
                    return;
                }
            }
            throw new IllegalArgumentException("no set" + viewProperty + " takes " + value);
        }

        private static boolean accepts(Class<?> type, Object value) {
            if (value == null) {
                return !type.isPrimitive();
            }
            if (type == int.class) {
                return value instanceof Integer;
            }
            return type.isInstance(value);
        }
    }
}

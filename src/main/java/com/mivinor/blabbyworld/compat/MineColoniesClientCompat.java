/*
 * Tells whether a living entity is a MineColonies citizen whose data view reports a visible
 * status, using reflection so the mod's classes are never linked at compile time. The public
 * method delegates to a nested singleton that resolves the citizen class, its getCitizenDataView
 * method and that view's hasVisibleStatus method once, on first use.
 */
package com.mivinor.blabbyworld.compat;

import java.lang.reflect.Method;

import net.minecraft.world.entity.LivingEntity;

public final class MineColoniesClientCompat {
    private MineColoniesClientCompat() {
    }

    public static boolean hasVisibleStatus(final LivingEntity entity) {
        return Bridge.INSTANCE.hasVisibleStatus(entity);
    }

    private static final class Bridge {
        /**
         * Created when Bridge is first touched, which happens on the first hasVisibleStatus call,
         * so the lookup runs at most once per class loader.
         */
        private static final Bridge INSTANCE = new Bridge();

        private final Class<?> citizenClass;
        private final Method citizenDataView;
        private final Method hasVisibleStatus;

        /**
         * Resolves MineColonies types by name once, so this class loads without the mod present; any
         * failed lookup leaves citizenClass null and every query returns false.
         */
        private Bridge() {
            Class<?> foundCitizen = null;
            Method foundCitizenDataView = null;
            Method foundHasVisibleStatus = null;
            try {
                foundCitizen = Class.forName("com.minecolonies.api.entity.citizen.AbstractEntityCitizen");
                foundCitizenDataView = foundCitizen.getMethod("getCitizenDataView");
                // The status method is found on the declared return type of getCitizenDataView, so
                // no view interface name is needed.
                foundHasVisibleStatus = foundCitizenDataView.getReturnType().getMethod("hasVisibleStatus");
            } catch (final ReflectiveOperationException ignored) {
                foundCitizen = null;
            }

            this.citizenClass = foundCitizen;
            this.citizenDataView = foundCitizenDataView;
            this.hasVisibleStatus = foundHasVisibleStatus;
        }

        private boolean hasVisibleStatus(final LivingEntity entity) {
            // A null entity also fails isInstance and returns false here.
            if (this.citizenClass == null || !this.citizenClass.isInstance(entity)) {
                return false;
            }
            try {
                Object view = this.citizenDataView.invoke(entity);
                // Boolean.TRUE.equals turns a null or non-Boolean result into false instead of
                // failing on unboxing.
                return view != null && Boolean.TRUE.equals(this.hasVisibleStatus.invoke(view));
            } catch (final ReflectiveOperationException ignored) {
                return false;
            }
        }
    }
}

/*
 * Decides which native device capabilities are reported as available by combining caller-set
 * switches with runtime checks against the Android platform. Callers flip nine coarse switches
 * through setFeature, keyed by the public enum. getFeatures then walks the seventeen finer
 * Features values, and for each one isFeaturePermitted first consults the matching switch through
 * the private isEnabled overload and only then asks the Context about permissions, API level or
 * hardware. The switches are the only mutable state, so setFeature calls must come before
 * getFeatures for their values to show in the returned NativeFeatures.
 */
package com.galvovik.advantage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.galvovik.advantage.models.NativeFeatures;
import com.galvovik.advantage.util.Log;

/**
 * All settings are per instance: nothing is static, so each instance carries its own switches and
 * its own Context.
 */
public class PermittedAndSupportedFeatures {

    /**
     * Coarse switch keys used by callers; SENSORS stands for all nine sensor kinds in Features at
     * once.
     */
    public enum PermittedAndSupportedFeature {
        SMS,
        TEL,
        CALENDAR,
        STORE_PICTURE,
        INLINE_VIDEO,
        LOCATION,
        ROTATION,
        SENSORS,
        CONTACT;
    }

    /**
     * Every switch starts true, so a feature is suppressed here only after setFeature(feature,
     * false); the runtime checks can still turn an enabled feature off.
     */
    private boolean smsAllowed = true,
            telAllowed = true,
            calendarAllowed = true,
            storePictureAllowed = true,
            inlineVideoAllowed = true,
            locationAllowed = true,
            rotationAllowed = true,
            sensorsAllowed = true,
            contactAllowed = true;
    /**
     * Read only inside isFeaturePermitted for permission and hardware queries; if it is null,
     * those queries throw and the catch there reports false.
     */
    private Context context;

    /**
     * Package-private, so instances can be created only from within this package.
     */
    PermittedAndSupportedFeatures(Context context) {
        this.context = context;
    }

    /**
     * Stores the flag for the one switch named. Setting SENSORS to false disables all nine sensor
     * Features together, so compass and pedometer, for example, both report false afterwards.
     */
    public void setFeature(PermittedAndSupportedFeature feature, boolean isEnabled) {
        switch (feature) {
            case SMS:
                smsAllowed = isEnabled;
                break;
            case TEL:
                telAllowed = isEnabled;
                break;
            case CALENDAR:
                calendarAllowed = isEnabled;
                break;
            case STORE_PICTURE:
                storePictureAllowed = isEnabled;
                break;
            case INLINE_VIDEO:
                inlineVideoAllowed = isEnabled;
                break;
            case LOCATION:
                locationAllowed = isEnabled;
                break;
            case ROTATION:
                rotationAllowed = isEnabled;
                break;
            case SENSORS:
                sensorsAllowed = isEnabled;
                break;
            case CONTACT:
                contactAllowed = isEnabled;
                break;
            // Unreachable while every enum constant has a case; an unknown value would leave all
            // switches unchanged.
            default:
                break;
        }
    }

    /**
     * Reports only the caller-set switch, not whether the device or its permissions support the
     * feature; getFeatures gives that combined answer.
     */
    public boolean isEnabled(PermittedAndSupportedFeature feature) {
        boolean result = false;
        switch (feature) {
            case SMS:
                result = smsAllowed;
                break;
            case TEL:
                result = telAllowed;
                break;
            case CALENDAR:
                result = calendarAllowed;
                break;
            case STORE_PICTURE:
                result = storePictureAllowed;
                break;
            case INLINE_VIDEO:
                result = inlineVideoAllowed;
                break;
            case LOCATION:
                result = locationAllowed;
                break;
            case ROTATION:
                result = rotationAllowed;
                break;
            case SENSORS:
                result = sensorsAllowed;
                break;
            case CONTACT:
                result = contactAllowed;
                break;
            // Unreachable for the current constants; result stays false.
            default:
                break;
        }
        return result;
    }

    /**
     * Maps each of the seventeen Features onto one of the nine switches so isFeaturePermitted can
     * gate its checks; the fine-grained sensor kinds have no switch of their own.
     */
    private boolean isEnabled(Features feature) {
        boolean result = false;
        switch (feature) {
            case SMS:
                result = smsAllowed;
                break;
            case TEL:
                result = telAllowed;
                break;
            case CALENDAR:
                result = calendarAllowed;
                break;
            case STORE_PICTURE:
                result = storePictureAllowed;
                break;
            case INLINE_VIDEO:
                result = inlineVideoAllowed;
                break;
            case LOCATION:
                result = locationAllowed;
                break;
            case ROTATION:
                result = rotationAllowed;
                break;
            // These nine sensor kinds all share one switch, so they are enabled or disabled as a
            // group.
            case COMPASS:
            case ACCELEROMETER:
            case GYROSCOPE:
            case LIGHT:
            case PRESSURE:
            case TEMPERATURE:
            case HUMIDITY:
            case PEDOMETER:
            case PROXIMITY:
                result = sensorsAllowed;
                break;
            case CONTACT:
                result = contactAllowed;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Queries each Features value once and copies the answer into the matching field of a new
     * NativeFeatures. Each call may query the PackageManager, so the result is a snapshot taken at
     * call time and is not updated if permissions or switches change later.
     */
    protected NativeFeatures getFeatures() {
        NativeFeatures features = new NativeFeatures();
        features.supportsAccelerometer = isFeaturePermitted(Features.ACCELEROMETER);
        features.supportsCalendar = isFeaturePermitted(Features.CALENDAR);
        features.supportsCompass = isFeaturePermitted(Features.COMPASS);
        features.supportsContact = isFeaturePermitted(Features.CONTACT);
        features.supportsGyroscope = isFeaturePermitted(Features.GYROSCOPE);
        features.supportsInlineVideo = isFeaturePermitted(Features.INLINE_VIDEO);
        features.supportsLight = isFeaturePermitted(Features.LIGHT);
        features.supportsLocation = isFeaturePermitted(Features.LOCATION);
        features.supportsPedometer = isFeaturePermitted(Features.PEDOMETER);
        features.supportsPressure = isFeaturePermitted(Features.PRESSURE);
        features.supportsTemperature = isFeaturePermitted(Features.TEMPERATURE);
        features.supportsHumidity = isFeaturePermitted(Features.HUMIDITY);
        features.supportsProximity = isFeaturePermitted(Features.PROXIMITY);
        features.supportsRotation = isFeaturePermitted(Features.ROTATION);
        features.supportsSMS = isFeaturePermitted(Features.SMS);
        features.supportsStorePicture = isFeaturePermitted(Features.STORE_PICTURE);
        features.supportsTel = isFeaturePermitted(Features.TEL);
        return features;
    }

    // A feature is permitted only if it is enabled and the device/permissions support it.
    protected boolean isFeaturePermitted(Features feature) {
        // Stays false when the switch is off, so no platform query is made for a disabled feature.
        boolean result = false;
        if (isEnabled(feature)) {
            try {
                // Starts true so that cases needing no check keep it, and cases with only a
                // denying check need only clear it.
                result = true;
                switch (feature) {
                    // SMS, TEL and CALENDAR have no platform check here; their answer is just the
                    // switch.
                    case SMS:
                        break;
                    case TEL:
                        break;
                    case CALENDAR:
                        break;
                    case STORE_PICTURE:
                        // Needs the storage write permission, held either by the calling process
                        // or by this one; a denial clears the initial true.
                        if (context.checkCallingOrSelfPermission(
                                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                            result = false;
                        }
                        break;
                    case INLINE_VIDEO:
                        // Depends only on the API level: false below HONEYCOMB, true at or above
                        // it.
                        result = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            result = true;
                        }
                        break;
                    case LOCATION:
                        // Fails if neither fine nor coarse location is granted, or if the device
                        // lacks GPS. For example, coarse granted, fine denied and GPS present
                        // gives true, while both granted but no GPS gives false.
                        if ((context.checkCallingOrSelfPermission(
                                "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED &&
                                context.checkCallingOrSelfPermission(
                                        "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) ||
                                !context.getPackageManager().hasSystemFeature(
                                        PackageManager.FEATURE_LOCATION_GPS)) {
                            result = false;
                        }
                        break;
                    case ROTATION:
                        // Needs API level HONEYCOMB_MR2 or later and support for both screen
                        // orientations; a portrait-only device reports false.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 &&
                                context.getPackageManager().hasSystemFeature(
                                        "android.hardware.screen.portrait") &&
                                context.getPackageManager().hasSystemFeature(
                                        "android.hardware.screen.landscape")) {
                            result = true;
                        } else {
                            result = false;
                        }
                        break;
                    // Simple sensors take the PackageManager hardware flag directly, overwriting
                    // the initial true.
                    case COMPASS:
                        result = context.getPackageManager().hasSystemFeature(
                                PackageManager.FEATURE_SENSOR_COMPASS);
                        break;
                    case ACCELEROMETER:
                        result = context.getPackageManager().hasSystemFeature(
                                PackageManager.FEATURE_SENSOR_ACCELEROMETER);
                        break;
                    case GYROSCOPE:
                        result = context.getPackageManager().hasSystemFeature(
                                PackageManager.FEATURE_SENSOR_GYROSCOPE);
                        break;
                    case LIGHT:
                        result = context.getPackageManager().hasSystemFeature(
                                PackageManager.FEATURE_SENSOR_LIGHT);
                        break;
                    // PRESSURE is answered by the barometer hardware flag.
                    case PRESSURE:
                        result = context.getPackageManager().hasSystemFeature(
                                PackageManager.FEATURE_SENSOR_BAROMETER);
                        break;
                    case TEMPERATURE:
                        // Ambient temperature, and relative humidity below, are also gated on
                        // ICE_CREAM_SANDWICH; on older devices short-circuit evaluation returns
                        // false before the hardware query runs.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                                context.getPackageManager().hasSystemFeature(
                                        PackageManager.FEATURE_SENSOR_AMBIENT_TEMPERATURE)) {
                            result = true;
                        } else {
                            result = false;
                        }
                        break;
                    case HUMIDITY:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                                context.getPackageManager().hasSystemFeature(
                                        PackageManager.FEATURE_SENSOR_RELATIVE_HUMIDITY)) {
                            result = true;
                        } else {
                            result = false;
                        }
                        break;
                    // Pedometer maps to the step detector flag and also requires KITKAT or later.
                    case PEDOMETER:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                                context.getPackageManager().hasSystemFeature(
                                        PackageManager.FEATURE_SENSOR_STEP_DETECTOR)) {
                            result = true;
                        } else {
                            result = false;
                        }
                        break;
                    case PROXIMITY:
                        result = context.getPackageManager().hasSystemFeature(
                                PackageManager.FEATURE_SENSOR_PROXIMITY);
                        break;
                    case CONTACT:
                        // Contact support means the contacts write permission is granted; read
                        // access alone does not satisfy this check.
                        if (context.checkCallingOrSelfPermission("android.permission.WRITE_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
                            result = false;
                        }
                        break;
                    default:
                        // Unreachable for the current constants, but it keeps any unhandled value
                        // from inheriting the initial true.
                        result = false;
                        break;
                }
            } catch (Exception ex) {
                // Any failure during a check, such as a platform query throwing, is logged and
                // reported as unsupported rather than propagated to getFeatures.
                Log.e("isFeaturePermitted(): " + ex.getMessage());
                result = false;
            }
        }
        return result;
    }

    /**
     * Fine-grained capability list reported through NativeFeatures: the eight entries shared with
     * PermittedAndSupportedFeature, plus nine separate sensor kinds in place of SENSORS.
     */
    protected enum Features {

        SMS,
        TEL,
        CALENDAR,
        STORE_PICTURE,
        INLINE_VIDEO,
        LOCATION,
        ROTATION,
        COMPASS,
        ACCELEROMETER,
        GYROSCOPE,
        LIGHT,
        PRESSURE,
        TEMPERATURE,
        HUMIDITY,
        PEDOMETER,
        PROXIMITY,
        CONTACT;
    }
}

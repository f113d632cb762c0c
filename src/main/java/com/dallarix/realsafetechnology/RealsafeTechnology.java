package com.dallarix.realsafetechnology;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Key class for activating RealSafe technology, setting the user's currently used communication source and sending data.
 * The library determines the state of danger with the following methods. Notifies the developer via the delegate.
 *
 * In order to use the library, it must be activated first.
 */


public class RealsafeTechnology implements SensorEventListener {
    /**
     * The version number of the library.
     */
    public static final String version = "1.10.1";
    /**
     * Last position data received by the library.
     */
    Location latestLocation;
    /**
     * The reference location used to check the accuracy of new points.
     */
    Location previousLocation;
    /**
     * Order set by initialize; sensor, location and reset calls visit guards in this order.
     */
    public ArrayList<SensorModule> guards = new ArrayList<>();
    /**
     * The class containing the configuration of the library.
     */
    final RSTConfiguration configuration;
    /**
     * A valid Gold number typed as a string.
     */
    private String token;
    /**
     * Location manager for the library.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * Sensor operator for movement detection.
     */
    private SensorManager sensorManager;
    /**
     * Step detector sensor.
     */
    private Sensor stepSensor;
    /**
     * Sensor operator to receive changes in motion to the library.
     */
    private Sensor motionSensor;

    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    private ActivationData activationData;
    /**
     * Filter to ensure correct GPS location data integrity.
     */
    private LocationFilter locationFilter = new LocationFilter();
    /**
     * Duration of data integrity between two GPS messages.
     */
    long locationIntervalMs = 3000;
    /**
     * Updates are requested about every 3000 ms and delivered no faster than every 2000 ms.
     */
    long fastestLocationIntervalMs = 2000;
    /**
     * Accuracy limit passed to LocationFilter.isBetterLocation for every new point.
     */
    int maxAccuracyMeters = 30;
    /**
     * Used to distinguish the source that triggered the emergency.
     */
    Integer triggerSource = -1;
    /**
     * Object used to communicate with the emergency center.
     */
    SosSender sosSender;
    RSTMedicalData medicalData;
    /**
     * Verifies the activation token.
     */
    TokenVerifier verifier;
    RSTLoggerDelegate logger;
    /**
     * Sends information about a change of state.
     */
    RSTStateObserverDelegate stateObserver;
    /**
     * Run the user guard (G5) and use it to broadcast the process.
     */
    RSTUserGuardDelegate userGuard;
    /**
     * Notifies the progress of the trigger guard countdown.
     */
    RSTTriggerGuardDelegate triggerGuard;
    /**
     * Receives emergency alert results.
     */
    RSTEmergencyAlertDelegate emergencyAlert;
    /**
     * Context to access the resources of the system.
     */
    private Context context;
    /**
     * Supplies the user's medical information.
     */
    RSTMedicalInformationSource medicalDataSource;
    /**
     * Gates location and sensor handling. It also decides whether trigger starts the trigger
     * guard.
     */
    public boolean isMonitoring;

    /**
     * To activate Realsafe technology, the developer must define an instance of an object containing an object containing the necessary configurations and the context of the application running on the system. This context object uses the resources of the application.
     * @param context The context of the application running on the system. This context object is used to access the system's resources.
     * @param configuration Configuration data that library will make use of during operation.
     */
    public RealsafeTechnology(Context context, RSTConfiguration configuration) {
        this.configuration = configuration;
        this.context = context;
        locationClient = LocationServices.getFusedLocationProviderClient(this.context);
        verifier = new TokenVerifier(this.context);
        // Delegates are read from the configuration once, here. Changing the configuration later
        // does not reach them unless initialize runs again.
        this.initialize();
    }

    /**
     * Calling this again appends a second set of guards, and findGuard keeps returning the first
     * set.
     */
    public void initialize() {
        this.logger = this.configuration.logger;
        this.stateObserver = this.configuration.stateObserver;
        this.userGuard = this.configuration.userGuard;
        this.triggerGuard = this.configuration.triggerGuard;
        this.emergencyAlert = this.configuration.emergencyAlert;
        this.medicalDataSource = this.configuration.medicalDataSource;

        // All eight guards must be present: other guards cast findGuard results without a null
        // check.
        guards.add(new TriggerGuard(this));
        guards.add(new ImpactDetector(this));
        guards.add(new CountdownGuard(this));
        guards.add(new SessionState(this));
        guards.add(new MotionDetector(this));
        guards.add(new LocationMonitor(this));
        guards.add(new StepCounter(this));
        guards.add(new InactivityTimer(this));
    }

    /**
     * Matches the exact runtime class, so a subclass would not match. Returns the first match, or
     * null if there is none.
     */
    SensorModule findGuard(Type type) {
        for(SensorModule g: guards) {
            if(g.getClass() == type) {
                return g;
            }
        }

        return null;
    }

    void notifyUserGuard(RSTUserGuard status) {
        notifyUserGuard(status, 0);
    }

    /**
     * The delegate is told even when there is no logger. seconds is meaningful only for waiting.
     */
    void notifyUserGuard(RSTUserGuard status, int seconds) {
        if(this.userGuard != null)
            this.userGuard.realSafe(this, status, seconds);

        // Logging is optional here, unlike in reset and onLocationChanged.
        if(logger == null)
            return;


        switch (status)
        {
            case activated:
                this.logger.realSafe(this, "--- USER GUARD, ACTIVATED ---");
            break;
            case waiting:
                this.logger.realSafe(this, "--- USER GUARD, REMAINING:(" + seconds + ") ---");
            break;
            case end:
                this.logger.realSafe(this, "--- USER GUARD, FINISHED ---");
            break;
        }
    }

    void notifyTriggerGuard(RSTTriggerGuard status) {
        notifyTriggerGuard( status, 0);
    }

    void notifyTriggerGuard(RSTTriggerGuard status, int seconds) {
        if(this.triggerGuard != null)
            this.triggerGuard.realSafe(this, status, seconds);

        if(logger == null)
            return;

        switch (status)
        {
            case activated:
                this.logger.realSafe(this, "--- TRIGGER GUARD, ACTIVATED ---");
                break;
            case waiting:
                this.logger.realSafe(this, "--- TRIGGER GUARD, REMAINING:(" + seconds +") ---");
                break;
            case end:
                this.logger.realSafe(this, "--- TRIGGER GUARD, FINISHED ---");
                break;
        }
    }

    /**
     * Each call replaces sosSender, so reset cancels only the latest sender.
     */
    void sendSosAlert() {
        sosSender = new SosSender(context, this);

        // Started the SOS
        SosTask sosTask = new SosTask(token, this);
        // Sends the token and medical data last set by activate or reloadMedicalInformation.
        sosTask.execute(medicalData);
    }

    /**
     * Developer authorization must be obtained for the use of RealSafe Technology.
     * @param token Phone number registered to the system by the user.
     * @param _callback A callback that receives the activation result.
     */
    public void activate(final String token, final IRSTActivateCallback _callback){
        //Medical Request
        medicalData = medicalDataSource.realSafe(this);

        //Phone number Request
        this.token = token;

        // Order of checks: medical data first, then location permission, then remote verification.
        // medicalData and token are already stored even when a check fails.
        if (this.medicalData == null || !this.medicalData.validate()) {
            _callback.realSafe(RSTActivationState.invalidMedicalData);
            return;
        }

        if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            _callback.realSafe(RSTActivationState.missingLocationPermission);

            return;
        }

        // The callback receives the verification result. Activation data is kept only when the
        // result is authorized.
        VerifyTask task = new VerifyTask(this.configuration, this.verifier, new ActivationCallback() {
            @Override
            public void onResult(RSTActivationState result, ActivationData data) {
                if (result != RSTActivationState.authorized) {
                    _callback.realSafe(result);
                    return;
                }

                setActivationData(data);
                _callback.realSafe(RSTActivationState.authorized);
            }
        });

        task.execute(token);
    }

    void setActivationData(ActivationData data) {
        this.activationData = data;
    }

    /**
     * Deactivate all active guards and sensors and cancel the ongoing request.
     */
    public void reset() {
        // stateObserver and logger must be non-null here; this method does not check them.
        stateObserver.realSafe(this, RSTState.reset);

        if(sosSender != null)
            sosSender.cancel();

        // Stops every guard in list order. Monitoring itself keeps running until stopMonitoring.
        for(SensorModule g:this.guards) {
            g.stop();
        }

        logger.realSafe(this, "--- RESET ---");
    }

    /**
     * Starts the trigger guard while monitoring.
     */
    public void trigger() {
        this.trigger(-1);
    }

    /**
     * Starts the trigger guard while monitoring.
     * @param source Parameter to distinguish the type of emergency.
     */
    public void trigger(Integer source) {
        // The source is stored even when not monitoring, so a later trigger overwrites it.
        this.triggerSource = source;

        //Start TRIGGER GUARD (G1)
        TriggerGuard guard = (TriggerGuard) this.findGuard(TriggerGuard.class);

        // Outside monitoring the call only records the source.
        if(this.isMonitoring)
            guard.start();
    }

    /**
     * Starts collecting and analyzing data.
     * Starts the sensors of the system and the location updates.
     */
    public void startMonitoring() {
        // Calling again restarts cleanly instead of registering listeners twice.
        if(this.isMonitoring)
            stopMonitoring();

        this.isMonitoring = true;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Each sensor is registered only if the device has it; without an accelerometer, no sensor
        // data reaches the guards.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            motionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(this, motionSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        if(sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) != null) {
            stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
            sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                for(Location location: locationResult.getLocations()) {
                    onLocationChanged(location);
                }
            }
        };
        locationRequest = new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(locationIntervalMs)
                .setFastestInterval(fastestLocationIntervalMs);

        // A null looper delivers callbacks on the calling thread, so it must have a Looper.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    /**
     * Notifies new location information to inform the library. Called for each point.
     * @param location Coordinates of the geographical area where the user is located.
     */
    @SuppressWarnings({"MissingPermission"})
    public void onLocationChanged(Location location) {
        // Stored before the monitoring check, so latestLocation stays current even while stopped.
        this.latestLocation = location;

        if(!this.isMonitoring)
            return;

        // The first point only becomes the reference and is not passed to the guards.
        if(this.previousLocation == null) {
            this.previousLocation = location;

            return;
        }

        //Check the accuracy of the new point
        if(locationFilter.isBetterLocation(location, this.previousLocation, this.maxAccuracyMeters)) {
            // Accepted points go to the guards, but the reference point stays unchanged. logger
            // must be non-null while monitoring.
            this.logger.realSafe(this, location.getLatitude() + ", " + location.getLongitude() + ", " + "accurate");
            this.logger.realSafe(this, "--- Accurate GPS POINT ---");

            for (SensorModule g: this.guards) {
                g.onLocation(location);
            }
        }
        else {
            this.logger.realSafe(this, location.getLatitude() + ", " + location.getLongitude() + ", " + "not accurate");
            this.logger.realSafe(this, "--- NOT Accurate GPS POINT ---");

            // The next point then becomes the new reference without reaching the guards.
            this.previousLocation = null; //We want a new start point
        }
    }

    /**
     * Stop collecting and analyzing data.
     * Stop the sensors running on the system. Stop the location manager in the system.
     */
    public void stopMonitoring() {
        // Returns early when already stopped, so repeated calls are harmless.
        if(!isMonitoring)
            return;

        // Removes this listener from both the accelerometer and the step detector.
        sensorManager.unregisterListener(this);
        locationClient.removeLocationUpdates(locationCallback);

        // previousLocation is kept, so the next session filters against the old reference.
        this.isMonitoring = false;
    }

    /**
     * Notifies new sensor information to inform the library. Called on each sensor update interval.
     * @param event Sensor data.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if(!isMonitoring)
            return;

        // Accelerometer events go to onSensor of every guard.
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            for (SensorModule g: this.guards) {
                g.onSensor(event);
            }

        }

        if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
            for (SensorModule g: this.guards) {
                // Step events are passed as wall-clock seconds, not the event's nanosecond
                // timestamp.
                g.onTick(System.currentTimeMillis() / 1000);
            }
        }
    }

    /**
     * Notifies online sensor accuracy information to inform the library. Called when sensor accuracy changes.
     * @param sensor Sensor data.
     * @param accuracy Accuracy of the sensor is at the time of the event.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Reloads the user's medical information from the medical data source.
     * Reports via the callback whether the new information is valid and was applied.
     */
    public void reloadMedicalInformation(IRSTMedicalDataReloadCallback _callback) {
        // If the new data is invalid, the current medicalData is kept.
        RSTMedicalData newMedicalData = this.medicalDataSource.realSafe(this);

        if (newMedicalData == null || !newMedicalData.validate()) {
            _callback.realSafe(false);
            return;
        }

        medicalData = newMedicalData;

        _callback.realSafe(true);
    }

    /**
     * Notifies new location information by an external source to notify the library.
     * @param data Location data used by Realsafe technology.
     */
    public void onExternalSourceLocationUpdated(RSTLocationData data) {
        // Not gated by isMonitoring and not passed through LocationFilter.
        for (SensorModule g: this.guards) {
            g.onExternalData(data);
        }
    }
}

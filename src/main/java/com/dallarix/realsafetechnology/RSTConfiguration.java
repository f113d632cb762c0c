package com.dallarix.realsafetechnology;

/**
 * countdownDelay takes effect only from 30 to 240 seconds; otherwise the movement guard uses 240.
 * The RSTTests helpers work only in testing mode. medicalDataSource must be set before activate,
 * and logger and stateObserver before reset or monitoring.
 */
public class RSTConfiguration {
    //Logging delegate
    public RSTLoggerDelegate logger;
    //State change notification delegate
    public RSTStateObserverDelegate stateObserver;
    //User guard notification delegate
    public RSTUserGuardDelegate userGuard;
    //Trigger guard notification delegate
    public RSTTriggerGuardDelegate triggerGuard;
    //Emergency dispatch information receive delegate
    public RSTEmergencyAlertDelegate emergencyAlert;
    //Number of retry attempts for the request
    public int numberOfAlertRetries = 3;
    //Interval between to retry requests
    public int delayBetweenAlertRetries = 1000;
    //Emergency interrupt countdown delay time, in seconds. Default is 180sec.
    public int countdownDelay = 180;
    //Receives the medical information required by the library from your application
    public RSTMedicalInformationSource medicalDataSource;
    //Motion data listener interval time, in seconds
    public double accelerometerUpdateInterval = .2;
    //Library operating mode
    public RSTMode mode = RSTMode.testing;
    //Emergency interrupt countdown time, in seconds
    public int countdownDuration = 120;
    public RSTPedometerProfile pedometerProfile = RSTPedometerProfile.normal;
}

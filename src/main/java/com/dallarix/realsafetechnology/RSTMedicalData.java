package com.dallarix.realsafetechnology;

/**
 * Class to save user information. The proprietary information required by the developer should be created on the class.
 * Properties can be added. The developer can use this class to store information in the SharedPreferences or Database of the Android system.
 * RSTMedicalData is a class that must be used to activate the library.
 */
public class RSTMedicalData {

    //Pass the Gold number of the user.
    public String phoneNumber;
    //User's blood type. Part of the information that will be sent to emergency services.
    public RSTBloodType bloodType = RSTBloodType.unknown;
    //User vehicle type. Part of the information that will be sent to emergency services.
    public RSTVehicleFuelType vehicleFuelType = RSTVehicleFuelType.gasoline;
    //Medical language information. Optional, used with medications and allergies.
    public String language;
    //Medications used. Optional, sent to emergency services for reference to the dispatcher.
    public String medications;
    //Allergy information. Optional, sent to emergency services for reference to the dispatcher.
    public String allergies;
    //Diabetes level information. Optional, sent to emergency services for reference to the dispatcher.
    public RSTDiabeticType diabetic = RSTDiabeticType.notDiabetic;
    //Other named alergies. Optional, sent to emergency services for reference to the dispatcher.
    public String other;
    //User's first name.
    public String firstName;
    //User's surname. Optional, used when multiple users are authenticated by the same Gold number.
    public String lastName;
    //User gender. Optional, used when multiple users are authenticated by the same Gold number.
    public String gender;
    //Vehicle make. Optional, sent to emergency services for reference to the dispatcher.
    public String vehicleMake;
    //Vehicle model. Optional, sent to emergency services for reference to the dispatcher.
    public String vehicleModel;
    //Vehicle color. Optional, sent to emergency services for reference to the dispatcher.
    public String vehicleColor;

    /**
     * Method to ensure that the submitted data is appropriate. Called automatically by the library.
     * @return Returns TRUE if valid data is verified.
     */
    public boolean validate()
    {
        // Only phoneNumber and firstName are required; all other fields may stay null. An empty
        // string fails, but a string of spaces passes, because isEmpty checks only the length.
        if (this.phoneNumber == null
            || this.phoneNumber.isEmpty()) {
            return false;
        }

        if (this.firstName == null
                || this.firstName.isEmpty()) {
            return false;
        }

        // When this is false, reloadMedicalInformation keeps its earlier data. activate has
        // already stored the object being checked and reports invalidMedicalData.
        return true;
    }

}

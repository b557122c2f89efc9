package de.jalviria.subliminal.models;

/**
 * The empty constructor leaves every String field except premiumVersion null. getRegistered and
 * isRegistered then throw NullPointerException.
 */
public class User {

    private String userid;
    private String name;
    private String email;
    private String userkey;
    private String password;
    private int verified = 0;
    /**
     * No initializer, so it starts at Java's int default of 0, the same as verified.
     */
    private int subscribed;
    private int gender = 0;
    private int premiumStatus = 0;
    private int loggedIn = 0;
    /**
     * Starts as an empty string, not null, so reading it is safe before a version is set.
     */
    private String premiumVersion = "";

    // Empty constructor
    public User() {
    }

    // Constructor
    public User(String email, String name, String userid, String userkey, String password, int verified, int subscribed) {
        this.userid = userid;
        this.name = name;
        this.userkey = userkey;
        this.password = password;
        this.email = email;
        this.verified = verified;
        this.subscribed = subscribed;
    }

    // Returns if the user is a registered user
    public int getRegistered() {if (!this.email.isEmpty()) {return 1;} else {return 0;}}

    // Returns if the user is registered with a userkey
    public boolean isRegistered() {return (!email.isEmpty() && !userkey.isEmpty());}

    // Set user subscribed status
    public void setSubscribed(int s) {this.subscribed = s;}

    // Set user verification status
    public void setVerified(int v) {this.verified = v;}

    // Set user premium subscription status
    public void setPremiumSubscriptionStatus(int ps) {this.premiumStatus = ps;}

    // Set user premium subscription version
    public void setPremiumSubscriptionVersion(String pv) {this.premiumVersion = pv;}

    // Get user Email/E-Mail address
    public String getEmail() {return this.email;}

    // Get user Name
    public String getName() {return this.name;}

    // Get user User ID
    public String getUserid() {return this.userid;}

    // Get user Password
    public String getPassword() {return this.password;}

    // Get User Key
    public String getUserkey() {return this.userkey;}

    // Get user subscribed status
    public int getSubscribed() {return this.subscribed;}

    // Get user premium subscription status
    public int getPremiumSubscriptionStatus() {return this.premiumStatus;}

    // Get user premium subscription version
    public String getPremiumSubscriptionVersion() {return this.premiumVersion;}

    // Get verification status
    public int getVerified() {return this.verified;}

    // Get user logged in status
    public int getLoggedIn() {return this.loggedIn;}

    // Get user gender
    public int getGender() {return this.gender;}

    // Set Name
    public void setName(String n) {name = n;}

    // Set Email
    public void setEmail(String e) {email = e;}

    // Set logged in status
    public void setLoggedIn(int l) {loggedIn = l;}
}

/*
 * Callbacks through which the drawer adapter hands navigation, the about view, login help, profile
 * updates and social links to its hosting activity.
 */
package de.evrono.appjobber;

import de.evrono.appjobber.model.ProfileInformation;

/**
 * Interface for communication of Navigation Drawer with its hosting activity
 */
public interface NavigationDrawerListener {
    void hideAbout();
    void showAbout();
    void showForgotPassword();
    void updateProfileInformation(ProfileInformation result);
    void onNavigationItemClicked(int position);
    void showSocialMedia(int social);
    void closeDrawer();
    void openBalanceWebsite();
    void goToMyJobs(int tab);
    void openRegisterActivity();
}

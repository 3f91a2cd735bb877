/*
 * Holds the title, description and image URL of one welcome step, each starting as an empty
 * string.
 */
package de.evrono.appjobber.model;

public class WelcomeInfoStep {
    public String title = "";
    public String description = "";
    public String imageUrl = "";
}

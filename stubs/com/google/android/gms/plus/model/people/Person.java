/*
 * Stand-in for Google Play services' Person (com.google.android.gms.plus.model.people): the parts
 * of a profile the app reads (name, image). Plus.PeopleApi fills it from the server stand-in.
 */
package com.google.android.gms.plus.model.people;

public final class Person {

    public static final class Name {
        private final String mGivenName;
        private final String mFamilyName;

        private Name(String givenName, String familyName) {
            mGivenName = givenName;
            mFamilyName = familyName;
        }

        public String getGivenName() {
            return mGivenName;
        }

        public String getFamilyName() {
            return mFamilyName;
        }
    }

    public static final class Image {
        private final String mUrl;

        private Image(String url) {
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }
    }

    private final Name mName;
    private final Image mImage;

    public Person(String givenName, String familyName, String imageUrl) {
        mName = new Name(givenName, familyName);
        mImage = imageUrl != null ? new Image(imageUrl) : null;
    }

    public Name getName() {
        return mName;
    }

    public Image getImage() {
        return mImage;
    }
}

/*
 * Wraps a KnownEntry as a serializable marker and exposes its id, marker type, location, message
 * and thumbnail URL through getters.
 */
package de.evrono.appjobber;

import de.evrono.appjobber.helper.Coordinates;
import de.evrono.appjobber.model.KnownEntry;

import java.io.Serializable;

public class KnownImageTextMarker implements Serializable {
    private static final long serialVersionUID = -5507741809651605723L;
    /**
     * The entry is held by reference, so the getters read its current fields directly.
     */
    private final KnownEntry mEntry;

    KnownImageTextMarker(final KnownEntry entry) {
        mEntry = entry;
    }

    public long getId() {
        return mEntry.id;
    }

    public String getMarkerType() {
        return mEntry.marker_type;
    }

    public Coordinates getLocation() {
        return mEntry.loc;
    }

    public CharSequence getMessage() {
        return mEntry.message;
    }

    public String getFileUrlThumbnail() {
        return mEntry.fileUrlThumbnail;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof KnownImageTextMarker)) {
            return false;
        }
        KnownImageTextMarker marker = (KnownImageTextMarker) other;
        // Two markers are equal when their ids match and their locations are equal; the other
        // fields are not compared.
        return (mEntry.id == marker.mEntry.id) && (mEntry.loc.equals(marker.mEntry.loc));
    }
}

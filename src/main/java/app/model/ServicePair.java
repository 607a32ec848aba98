/*
 * Bundles one PrimaryService and one SecondaryService into one object; both public final fields
 * are assigned once in the constructor, without checks.
 */
package app.model;

import service.PrimaryService;
import service.SecondaryService;

public final class ServicePair {


    public final PrimaryService primary;

    public final SecondaryService secondary;

    public ServicePair(PrimaryService _primary, SecondaryService _secondary) {
        primary = _primary;
        secondary = _secondary;
    }
}

/*
 * Pairs a service code with a fixed list of metadata attributes; because the constructor is
 * private, instances can only be made through reflection.
 */
package com.zenvemex.iyc.model.gson;

import java.util.ArrayList;

public class GsonServiceMetadataAux {
    public String service_code;
    public final ArrayList<GsonServiceMetadata> attributes = new ArrayList<GsonServiceMetadata>();

    private GsonServiceMetadataAux() {
    }
}

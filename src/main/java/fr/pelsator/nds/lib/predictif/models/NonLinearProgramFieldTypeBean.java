package fr.pelsator.nds.lib.predictif.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * JSON form of a non-linear program field type returned by the NSAS predictif API. Nothing reads
 * its properties here, so they are not bound.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NonLinearProgramFieldTypeBean {
}

package fr.pelsator.nds.lib.nas.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * <code>DisplayPeriodModel</code> est la représentation d'une ligne de
 * la table <code>display_period_program</code>SqlLite.
 */
public class DisplayPeriodModel extends ChangeModel {

    /**
     * Nom de la colonne.
     */
    public static final String DEVICE_PERIODE_PROGRAM_ID
            = "display_period_program_id";

    /**
     * Nom de la colonne.
     */
    public static final String DEVICE_PERIODE_PROGRAM_START
            = "display_period_program_start";

    /**
     * Nom de la colonne.
     */
    public static final String DEVICE_PERIODE_PROGRAM_END
            = "display_period_program_end";

    /**
     * Nom de la colonne.
     */
    public static final String DEVICE_PERIODE_PROGRAM_POWER_STATUS
            = "display_period_program_powerStatus";

    /**
     * Nom de la colonne.
     */
    public static final String DEVICE_PERIODE_PROGRAM_VOLUME
            = "display_period_program_volume";

    /**
     * Nom de la colonne.
     */
    public static final String DEVICE_DAY_PROGRAM_ID
            = "display_day_program_id";


    /**
     * Identifiant unique.
     */
    @MyAnnotation(name = DEVICE_PERIODE_PROGRAM_ID)
    protected int displayPeriodProgramId = -1;

    /**
     * Date de debut.
     */
    @MyAnnotation(name = DEVICE_PERIODE_PROGRAM_START)
    protected int displayPeriodProgramStart;

    /**
     * Date de fin.
     */
    @MyAnnotation(name = DEVICE_PERIODE_PROGRAM_END)
    protected int displayPeriodProgramEnd;

    /**
     * Bit de status allumage/extinction.
     */
    @MyAnnotation(name = DEVICE_PERIODE_PROGRAM_POWER_STATUS)
    protected int displayPeriodProgramPowerStatus;

    /**
     * Volume attribue au programme.
     */
    @MyAnnotation(name = DEVICE_PERIODE_PROGRAM_VOLUME)
    protected String displayPeriodProgramVolume = "";

    /**
     * Programme journalier.
     */
    @MyAnnotation(name = DEVICE_DAY_PROGRAM_ID)
    protected int displayDayProgramId = -1;

    /**
     * Lit DEVICE_PERIODE jj_PROGRAM_ID de la BDD.
     *
     * @return DEVICE PERIODE jj PROGRAM ID
     */
    @JsonProperty(DEVICE_PERIODE_PROGRAM_ID)
    public final int getDisplayPeriodProgramId() {
        // Starts at -1 and keeps that value until the setter runs, so -1 marks a period with no
        // identifier yet. The JSON key is the column name constant, so renaming the constant
        // changes both the column mapping and the JSON field name.
        return displayPeriodProgramId;
    }

    /**
     * Lit DEVICE PERIODE jj PROGRAM START de la BDD.
     *
     * @return DEVICE PERIODE jj PROGRAM START
     */
    @JsonProperty(DEVICE_PERIODE_PROGRAM_START)
    public final int getDisplayPeriodProgramStart() {
        // Held as a plain int. No unit or range is enforced here, and nothing compares it with the
        // end value.
        return displayPeriodProgramStart;
    }

    /**
     * Lit DEVICE PERIODE jj PROGRAM END de la BDD.
     *
     * @return DEVICE PERIODE jj PROGRAM END
     */
    @JsonProperty(DEVICE_PERIODE_PROGRAM_END)
    public final int getDisplayPeriodProgramEnd() {
        // Not checked against the start, so a period whose end comes before its start is kept as
        // given.
        return displayPeriodProgramEnd;
    }

    /**
     * Lit DEVICE PERIODE jj PROGRAM POWER STATUS de la BDD.
     *
     * @return DEVICE PERIODE jj PROGRAM POWER STATUS
     */
    @JsonProperty(DEVICE_PERIODE_PROGRAM_POWER_STATUS)
    public final int getDisplayPeriodProgramPowerStatus() {
        // Any int is accepted here, even though the field is described as an on/off bit.
        return displayPeriodProgramPowerStatus;
    }

    /**
     * Lit DEVICE PERIODE jj PROGRAM VOLUME de la BDD.
     *
     * @return DEVICE PERIODE jj PROGRAM VOLUME
     */
    @JsonProperty(DEVICE_PERIODE_PROGRAM_VOLUME)
    public final String getDisplayPeriodProgramVolume() {
        // Starts as an empty string rather than null, so readers need no null check unless the
        // setter was given null.
        return displayPeriodProgramVolume;
    }

    /**
     * Definit DEVICE PERIODE jj PROGRAM ID pour l'integration a la BDD.
     *
     * @param newDisplayPeriodProgramId numero de programme periode
     */
    public final void setDisplayPeriodProgramId(
            final int newDisplayPeriodProgramId) {
        this.displayPeriodProgramId = newDisplayPeriodProgramId;
    }

    /**
     * Definit DEVICE PERIODE jj PROGRAM START pour l'integration a la BDD.
     *
     * @param newDisplayPeriodProgramStart Date de debut
     */
    public final void setDisplayPeriodProgramStart(
            final int newDisplayPeriodProgramStart) {
        this.displayPeriodProgramStart = newDisplayPeriodProgramStart;
    }

    /**
     * Definit DEVICE PERIODE jj PROGRAM END pour l'integration a la BDD.
     *
     * @param newDisplayPeriodProgramEnd Date de fin
     */
    public final void setDisplayPeriodProgramEnd(
            final int newDisplayPeriodProgramEnd) {
        this.displayPeriodProgramEnd = newDisplayPeriodProgramEnd;
    }

    /**
     * Definit DEVICE PERIODE jj PROGRAM POWER STATUS pour l'integration.
     *
     * @param newDisplayPeriodProgramPowerStatus status allumage/extinction
     */
    public final void setDisplayPeriodProgramPowerStatus(
            final int newDisplayPeriodProgramPowerStatus) {
        this.displayPeriodProgramPowerStatus
                = newDisplayPeriodProgramPowerStatus;
    }

    /**
     * Definit DEVICE PERIODE jj PROGRAM VOLUME pour l'integration.
     *
     * @param newDisplayPeriodProgramVolume Volume
     */
    public final void setDisplayPeriodProgramVolume(
            final String newDisplayPeriodProgramVolume) {
        // Null is stored as given and replaces the empty-string default.
        this.displayPeriodProgramVolume = newDisplayPeriodProgramVolume;
    }

    /**
     * Lit DEVICE DAY jj PROGRAM ID de la BDD.
     *
     * @return programme jour
     */
    @JsonProperty(DEVICE_DAY_PROGRAM_ID)
    public final int getDisplayDayProgramId() {
        // Starts at -1, which marks a period not yet linked to a day program.
        return displayDayProgramId;
    }

    /**
     * Definit DEVICE DAY jj PROGRAM ID pour l'integration.
     *
     * @param newDayProgramId programme jour
     */
    public final void setDisplayDayProgramId(final int newDayProgramId) {
        this.displayDayProgramId = newDayProgramId;
    }

    /**
     * Constructeur.
     */
    public DisplayPeriodModel() {
        // The -1 and empty-string field defaults are applied only after this call returns, so
        // during the parent constructor these fields still read 0 and null.
        super();
    }
}

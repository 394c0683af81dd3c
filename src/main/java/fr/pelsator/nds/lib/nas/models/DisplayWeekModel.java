package fr.pelsator.nds.lib.nas.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * <code>DisplayWeekModel</code> est la représentation d'une ligne de la table
 * <code>display_week_program</code>SqlLite.
 */
public class DisplayWeekModel extends ChangeModel {

    /**
     * Nom de la colonne.
     */
    public static final String DEVICE_WEEK_PROGRAM_ID
            = "display_week_program_id";

    /**
     * Nom de la colonne.
     */
    public static final String DEVICE_WEEK_PROGRAM_NAME
            = "display_week_program_name";

    /**
     * Nom de la colonne.
     */
    public static final String DEVICE_WEEK_PROGRAM_MONDAY
            = "display_week_program_monday";

    /**
     * Nom de la colonne.
     */
    public static final String DEVICE_WEEK_PROGRAM_TUESDAY
            = "display_week_program_tuesday";

    /**
     * Nom de la colonne.
     */
    public static final String DEVICE_WEEK_PROGRAM_WEDNESDAY
            = "display_week_program_wednesday";

    /**
     * Nom de la colonne.
     */
    public static final String DEVICE_WEEK_PROGRAM_THURSDAY
            = "display_week_program_thursday";

    /**
     * Nom de la colonne.
     */
    public static final String DEVICE_WEEK_PROGRAM_FRIDAY
            = "display_week_program_friday";

    /**
     * Nom de la colonne.
     */
    public static final String DEVICE_WEEK_PROGRAM_SATURDAY
            = "display_week_program_saturday";

    /**
     * Nom de la colonne.
     */
    public static final String DEVICE_WEEK_PROGRAM_SUNDAY
            = "display_week_program_sunday";

    /**
     * Identifiant de la semaine.
     */
    @MyAnnotation(name = DEVICE_WEEK_PROGRAM_ID)
    protected int displayWeekProgramId = -1;

    /**
     * Nom de la semaine.
     */
    @MyAnnotation(name = DEVICE_WEEK_PROGRAM_NAME)
    protected String displayWeekProgramName = "";

    /**
     * Identifiant du programme jour lundi.
     */
    @MyAnnotation(name = DEVICE_WEEK_PROGRAM_MONDAY)
    protected int displayWeekProgramMonday = -1;

    /**
     * Identifiant du programme jour mardi.
     */
    @MyAnnotation(name = DEVICE_WEEK_PROGRAM_TUESDAY)
    protected int displayWeekProgramTuesday = -1;

    /**
     * Identifiant du programme jour mercredi.
     */
    @MyAnnotation(name = DEVICE_WEEK_PROGRAM_WEDNESDAY)
    protected int displayWeekProgramWednesday = -1;

    /**
     * Identifiant du programme jour jeudi.
     */
    @MyAnnotation(name = DEVICE_WEEK_PROGRAM_THURSDAY)
    protected int displayWeekProgramThursday = -1;

    /**
     * Identifiant du programme jour vendredi.
     */
    @MyAnnotation(name = DEVICE_WEEK_PROGRAM_FRIDAY)
    protected int displayWeekProgramFriday = -1;

    /**
     * Identifiant du programme jour samedi.
     */
    @MyAnnotation(name = DEVICE_WEEK_PROGRAM_SATURDAY)
    protected int displayWeekProgramSaturday = -1;

    /**
     * Identifiant du programme jour dimanche.
     */
    @MyAnnotation(name = DEVICE_WEEK_PROGRAM_SUNDAY)
    protected int displayWeekProgramSunday = -1;

    /**
     * Lit WEEK PROGRAM ID.
     *
     * @return WEEK PROGRAM ID
     */
    @JsonProperty(DEVICE_WEEK_PROGRAM_ID)
    public final int getDisplayWeekProgramId() {
        // Starts at -1, so a week program read before the setter runs has no identifier. The JSON
        // key is the column name constant.
        return this.displayWeekProgramId;
    }

    /**
     * Lit WEEK PROGRAM NAME.
     *
     * @return WEEK PROGRAM NAME
     */
    @JsonProperty(DEVICE_WEEK_PROGRAM_NAME)
    public final String getDisplayWeekProgramName() {
        // Empty by default and never null unless the setter is given null.
        return this.displayWeekProgramName;
    }

    /**
     * Lit WEEK PROGRAM Monday.
     *
     * @return WEEK PROGRAM Monday
     */
    @JsonProperty(DEVICE_WEEK_PROGRAM_MONDAY)
    public final int getDisplayWeekProgramMonday() {
        // Each of the seven day fields starts at -1, meaning no day program is assigned to that
        // day. Each day is read on its own, and none falls back to another day's value.
        return this.displayWeekProgramMonday;
    }

    /**
     * Lit WEEK PROGRAM Tuesday.
     *
     * @return WEEK PROGRAM Tuesday
     */
    @JsonProperty(DEVICE_WEEK_PROGRAM_TUESDAY)
    public final int getDisplayWeekProgramTuesday() {
        return this.displayWeekProgramTuesday;
    }

    /**
     * Lit WEEK PROGRAM Wednesday.
     *
     * @return WEEK PROGRAM Wednesday
     */
    @JsonProperty(DEVICE_WEEK_PROGRAM_WEDNESDAY)
    public final int getDisplayWeekProgramWednesday() {
        return this.displayWeekProgramWednesday;
    }

    /**
     * Lit WEEK PROGRAM Thursday.
     *
     * @return WEEK PROGRAM Thursday
     */
    @JsonProperty(DEVICE_WEEK_PROGRAM_THURSDAY)
    public final int getDisplayWeekProgramThursday() {
        return this.displayWeekProgramThursday;
    }

    /**
     * Lit WEEK PROGRAM Friday.
     *
     * @return WEEK PROGRAM Friday
     */
    @JsonProperty(DEVICE_WEEK_PROGRAM_FRIDAY)
    public final int getDisplayWeekProgramFriday() {
        return this.displayWeekProgramFriday;
    }

    /**
     * Lit WEEK PROGRAM Saturday.
     *
     * @return WEEK PROGRAM Saturday
     */
    @JsonProperty(DEVICE_WEEK_PROGRAM_SATURDAY)
    public final int getDisplayWeekProgramSaturday() {
        return this.displayWeekProgramSaturday;
    }

    /**
     * Lit WEEK PROGRAM Sunday.
     *
     * @return WEEK PROGRAM Sunday
     */
    @JsonProperty(DEVICE_WEEK_PROGRAM_SUNDAY)
    public final int getDisplayWeekProgramSunday() {
        // Like the other six days, this returns -1 until a day program identifier has been set.
        return this.displayWeekProgramSunday;
    }

    /**
     * Definit l'identifiant de la semaine.
     *
     * @param newDisplayWeekProgramId identifiant de la semaine.
     */
    public final void setDisplayWeekProgramId(
            final int newDisplayWeekProgramId) {
        // No uniqueness or sign check is made. Writing -1 restores the unset default.
        this.displayWeekProgramId = newDisplayWeekProgramId;
    }

    /**
     * Definit le nom de la semaine.
     *
     * @param newDisplayWeekProgramName nom de la semaine
     */
    public final void setDisplayWeekProgramName(
            final String newDisplayWeekProgramName) {
        // Null is stored as given and replaces the empty-string default.
        this.displayWeekProgramName = newDisplayWeekProgramName;
    }

    /**
     * Definit l'identifiant du programme jour lundi.
     *
     * @param newDisplayWeekProgramMonday identifiant du programme jour lundi
     */
    public final void setDisplayWeekProgramMonday(
            final int newDisplayWeekProgramMonday) {
        // Any int is accepted. The identifier is not checked against existing day programs, and -1
        // clears the assignment for that day.
        this.displayWeekProgramMonday =
                newDisplayWeekProgramMonday;
    }

    /**
     * Definit l'identifiant du programme jour mardi.
     *
     * @param newDisplayWeekProgramTuesday identifiant du programme jour mardi
     */
    public final void setDisplayWeekProgramTuesday(
            final int newDisplayWeekProgramTuesday) {
        // The same rule as Monday applies: a plain assignment with no validation.
        this.displayWeekProgramTuesday =
                newDisplayWeekProgramTuesday;
    }

    /**
     * Definit l'identifiant du programme jour mercredi.
     *
     * @param newDisplayWeekProgramWednesday identifiant du programme jour mer.
     */
    public final void setDisplayWeekProgramWednesday(
            final int newDisplayWeekProgramWednesday) {
        this.displayWeekProgramWednesday =
                newDisplayWeekProgramWednesday;
    }

    /**
     * Definit l'identifiant du programme jour jeudi.
     *
     * @param newDisplayWeekProgramThursday identifiant du programme jour jeudi
     */
    public final void setDisplayWeekProgramThursday(
            final int newDisplayWeekProgramThursday) {
        this.displayWeekProgramThursday =
                newDisplayWeekProgramThursday;
    }

    /**
     * Definit l'identifiant du programme jour vendredi.
     *
     * @param newDisplayWeekProgramFriday identifiant du programme jour vend.
     */
    public final void setDisplayWeekProgramFriday(
            final int newDisplayWeekProgramFriday) {
        this.displayWeekProgramFriday =
                newDisplayWeekProgramFriday;
    }

    /**
     * Definit l'identifiant du programme jour samedi.
     *
     * @param newDisplayWeekProgramSaturday identifiant du programme jour sam.
     */
    public final void setDisplayWeekProgramSaturday(
            final int newDisplayWeekProgramSaturday) {
        this.displayWeekProgramSaturday =
                newDisplayWeekProgramSaturday;
    }

    /**
     * Definit l'identifiant du programme jour dimanche.
     *
     * @param newDisplayWeekProgramSunday identifiant du programme jour dim.
     */
    public final void setDisplayWeekProgramSunday(
            final int newDisplayWeekProgramSunday) {
        // Passing -1 clears the Sunday assignment back to its default, as with the other day
        // setters.
        this.displayWeekProgramSunday =
                newDisplayWeekProgramSunday;
    }

    /**
     * Constructeur.
     */
    public DisplayWeekModel() {
        // The -1 and empty-string defaults are applied only after this call returns, so during the
        // parent constructor the day fields still read 0.
        super();
    }

}

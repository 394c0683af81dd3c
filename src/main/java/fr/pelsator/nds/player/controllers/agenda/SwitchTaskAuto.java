/*
 * Toggles a calendar task's automatic flag when fired as an action listener. It parses the task's
 * event body into fields, sets "switch_auto" to the opposite of the model's isAuto(), and
 * re-serialises every field. It then asks the controller to rewrite the appointment with the same
 * agenda, task, times and object but the new description.
 */
package fr.pelsator.nds.player.controllers.agenda;

import fr.fenvavio.ui.agenda.model.TaskEventBodyParser;
import fr.fenvavio.ui.agenda.model.TaskModel;
import fr.pelsator.nds.player.controllers.NHDSController;

import java.awt.event.ActionEvent;
import javax.swing.JOptionPane;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.HashMap;

public class SwitchTaskAuto implements ActionListener {
    private TaskModel taskModel;
    private NHDSController _controller;

    public SwitchTaskAuto(NHDSController _controller, TaskModel taskModel) {
        this._controller = _controller;
        this.taskModel = taskModel;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        //On lit le body
        HashMap<String, String> descriptionFields = TaskEventBodyParser.parseEventBody(taskModel.getEventBody());
        //On inverse le switch_auto
        if(!taskModel.isAuto())
            descriptionFields.put("switch_auto", "true");
        else
        	descriptionFields.put("switch_auto", "false");

        //On reconstruit le body String
        String newDescription = "";
        // Each entry is written as key=value; in the HashMap's iteration order, so a body holding
        // only the flag set to false becomes "switch_auto=true;".
        for(String s : descriptionFields.keySet())
            newDescription += s + "=" + descriptionFields.get(s) + ";";

        //On modifie l'appointment
        try {
            _controller.sendModifyZimbraApptRequest(taskModel.getAgendaId(), taskModel.getTaskId(), taskModel.getStartTimeFormatted(), taskModel.getEndTimeFormatted(), taskModel.getTaskObject(), newDescription);
        } catch (IOException e) {
            // On failure the appointment is left as it was; the trace goes to standard error and a
            // parentless modal dialog shows the exception message.
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Impossible de modifier le rendez-vous : " + e.getMessage(), "Erreur", JOptionPane.ERROR_MESSAGE);
        }
    }
}

/*
 * Marks a calendar task as validated when fired as an action listener. It parses the task's event
 * body, sets "validation_status" to true and "validation_date" to the current time in epoch
 * milliseconds, then rebuilds the body string. The controller then sends it as a modification of
 * the same appointment, keeping its agenda, id, times and object.
 */
package fr.pelsator.nds.player.controllers.agenda;

import fr.fenvavio.ui.agenda.model.TaskEventBodyParser;
import fr.fenvavio.ui.agenda.model.TaskModel;
import fr.pelsator.nds.player.controllers.NHDSController;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.HashMap;
import javax.swing.JOptionPane;

public class ValidateTask implements ActionListener {
    private TaskModel taskModel;
    private NHDSController _controller;

    public ValidateTask(NHDSController _controller, TaskModel taskModel) {
        this._controller = _controller;
        this.taskModel = taskModel;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Once the model reports the task as validated, clicks do nothing, so the stored
        // validation_date is not overwritten by later clicks.
        if(!taskModel.isValidated()) {
            //On lit le body actuel
            HashMap<String, String> descriptionFields = TaskEventBodyParser.parseEventBody(taskModel.getEventBody());
            //On passe le validation_status à true
            descriptionFields.put("validation_status", "true");
            //On mets la date
            descriptionFields.put("validation_date", Long.toString(System.currentTimeMillis()));
            //On reconstruit le body String
            String newDescription = "";
            // Serialised as key=value; per entry in HashMap iteration order, for example
            // "validation_status=true;validation_date=1234;" for a body that held no other fields.
            for(String s : descriptionFields.keySet())
                newDescription += s + "=" + descriptionFields.get(s) + ";";

            //On modifie l'appointment
            try {
                _controller.sendModifyZimbraApptRequest(taskModel.getAgendaId(), taskModel.getTaskId(), taskModel.getStartTimeFormatted(), taskModel.getEndTimeFormatted(), taskModel.getTaskObject(), newDescription);
            } catch (IOException e) {
                // A failed request changes nothing locally; the trace is printed and a parentless
                // modal dialog shows the exception message.
                e.printStackTrace();
                JOptionPane.showMessageDialog(null, "La validation de la tâche a échoué : " + e.getMessage(), "Erreur", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}

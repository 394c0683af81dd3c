package fr.fenvavio.ui.agenda.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

class TaskModelTest {

	@Test
	void parsesTheBodyFieldsAndSkipsWhatIsNotAField() {
		HashMap<String, String> fields = TaskEventBodyParser.parseEventBody(" validation_status = false;\nswitch_auto=true;url=a=b;junk;=x;;");
		assertEquals(Map.of("validation_status", "false", "switch_auto", "true", "url", "a=b"), fields);
		assertTrue(TaskEventBodyParser.parseEventBody(null).isEmpty());
	}

	@Test
	void validatedAndAutoComeFromTheBody() {
		DateTime start = new DateTime(2024, 3, 5, 9, 30, 0);
		TaskModel task = new TaskModel("62", "t1", start, start.plusHours(1), "Backup", "switch_auto=TRUE;validation_status=false;");
		assertTrue(task.isAuto());
		assertFalse(task.isValidated());
		assertTrue(new TaskModel("62", "t1", start, start, "Backup", "validation_status=true;").isValidated());
		assertEquals("20240305T093000", task.getStartTimeFormatted());
		assertEquals("20240305T103000", task.getEndTimeFormatted());
	}
}

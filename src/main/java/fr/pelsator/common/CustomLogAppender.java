/*
 * Logback appender that keeps each logging event it receives in memory and renders the whole store
 * on demand as plain text or as a minimal HTML page. The map is static, so every appender instance
 * and both render methods share one store. Keys are System.nanoTime() readings taken at append
 * time.
 */
package fr.pelsator.common;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import fr.fenvavio.common.Xml2Utils;

import java.text.SimpleDateFormat;
import java.util.Map;

public class CustomLogAppender extends AppenderBase<ILoggingEvent> {
	private static int MAX_MSG_SIZE = 5000;
	private static LimitedHashMap<Long, ILoggingEvent> eventMap = new LimitedHashMap<Long, ILoggingEvent>(MAX_MSG_SIZE);
	
	@Override
	protected void append(ILoggingEvent event) {
		// If two events arrive on the same nanoTime tick, they share a key, and the later one
		// replaces the earlier one through Map.put.
		eventMap.put(System.nanoTime(), event);
	}

	public static Map<Long, ILoggingEvent> getEventMap() {
		return eventMap;
	}
	
	public static String getLogText() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		StringBuilder sb = new StringBuilder();

		// Each line has the form "timestamp [thread] - LEVEL - logger - message". The timestamp is
		// formatted with a new SimpleDateFormat made on each call.
		for(ILoggingEvent s : getEventMap().values()) {
			sb.append(sdf.format(s.getTimeStamp())).append(" [" + s.getThreadName() + "]").append(" - ").append(s.getLevel())
					.append(" - ").append(s.getLoggerName()).append(" - ").append(s.getFormattedMessage()).append("\n");
		}
		return sb.toString();
	}

	public static String getHtmlLogText() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		for(ILoggingEvent s : getEventMap().values()) {
			// The message text is XML-escaped so markup characters show literally, and each entry
			// ends with a br tag instead of a newline.
			sb.append(sdf.format(s.getTimeStamp())).append(" [" + s.getThreadName() + "]").append(" - ").append(s.getLevel())
					.append(" - ").append(s.getLoggerName()).append(" - ").append(Xml2Utils.escapeXml(s.getFormattedMessage())).append("<br/>");
		}
		sb.append("</html>");
		return sb.toString();
	}

}

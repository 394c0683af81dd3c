<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.Map, java.net.URLEncoder, fr.pelsator.nds.ncas.session.iTopSyncConfiguration" %>
<%
	Map<String, iTopSyncConfiguration> syncs = (Map<String, iTopSyncConfiguration>) request.getAttribute("iTopSyncConfiguration");
	Map<String, Map<String, String>> lists = (Map<String, Map<String, String>>) request.getAttribute("reportsLists");
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NCAS - Synchronisation iTop</title></head>
<body>
<p><a href="index">Accueil</a></p>
<h1>Synchronisation iTop</h1>
<p style="color: red">${errorMessage}</p>
<table border="1">
	<tr><th>Nom</th><th>Type</th><th>Déclencheur</th><th>iTop</th><th>Contrats</th><th>Destinataires</th><th>Rapports</th><th></th></tr>
<%
	if (syncs != null) {
		for (iTopSyncConfiguration s : syncs.values()) {
			String id = URLEncoder.encode(s.getName(), "UTF-8");
%>
	<tr><td><%= s.getName() %><br><%= s.getDescription() %></td><td><%= s.getType() %></td><td><%= s.getTrigger() %> <%= s.getCronExpression() %></td>
		<td><%= s.getItopUsername() %>@<%= s.getItopUrl() %></td><td><%= String.join("<br>", s.getContractsList()) %></td><td><%= s.getDestination() %></td>
		<td>
<%
			if (lists != null && lists.get(s.getName()) != null) {
				for (Map.Entry<String, String> f : lists.get(s.getName()).entrySet()) {
%>
			<a href="itopsync?download=&id=<%= id %>&report=<%= URLEncoder.encode(f.getValue(), "UTF-8") %>"><%= f.getKey() %></a><br>
<%
				}
			}
%>
		</td>
		<td><form method="post" action="itopsync"><input type="hidden" name="id" value="<%= s.getName() %>"><button name="action" value="execute">Exécuter</button>
			<button name="action" value="applylast">Appliquer les derniers changements</button> <button name="action" value="delete">Supprimer</button></form></td></tr>
<%
		}
	}
%>
</table>

<h2>Ajouter</h2>
<form method="post" action="itopsync">
	<input type="hidden" name="action" value="add">
	Nom <input name="name"> Description <input name="description"><br>
	Type <select name="type">
<%	for (Object t : (Object[]) request.getAttribute("ITOPSYNCJOBTYPE")) { %>		<option><%= t %></option>
<%	} %>	</select>
	Déclencheur <select name="trigger">
<%	for (Object t : (Object[]) request.getAttribute("ITOPSYNCTRIGGER")) { %>		<option><%= t %></option>
<%	} %>	</select>
	Cron <input name="cronExpression" value="0 0 6 * * ?"><br>
	iTop <input name="itopUrl" size="40"> Utilisateur <input name="itopUsername"> Mot de passe <input type="password" name="itopPassword"><br>
	Contrats (un par ligne)<br><textarea name="contracts" rows="4" cols="40"></textarea><br>
	Services exclus (débuts de nom, un par ligne)<br><textarea name="excludesservices" rows="4" cols="40"></textarea><br>
	De <input name="from"> À <input name="destination"> Sujet <input name="sujet"><br>
	SMTP <input name="smtpServer"> Port <input name="smtpPort" value="25"> Utilisateur <input name="smtpUsername"> Mot de passe <input type="password" name="smtpPassword"><br>
	<input type="submit" value="Ajouter">
</form>
</body>
</html>

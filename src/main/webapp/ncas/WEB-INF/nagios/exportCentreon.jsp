<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="fr.pelsator.nds.lib.ncas.models.*" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NCAS - Export CLAPI</title></head>
<body>
<p><a href="index">Accueil</a></p>
<h1>Export CLAPI par groupe d'hôtes</h1>
<form method="post" action="centreonexport">
<%
	CollectorModel model = (CollectorModel) request.getAttribute("model");
	if (model != null) {
		for (InstanceModel im : model.getInstances().values()) {
			for (HostGroupModel hg : im.getHostgroupsValues()) {
%>
	<label><input type="checkbox" name="hostGroupCheckBox" value="<%= hg.getName() %>"> <%= hg.getName() %> (<%= hg.getHosts().size() %> hôtes)</label><br>
<%
			}
		}
	}
%>
	<input type="submit" value="Exporter">
</form>
</body>
</html>

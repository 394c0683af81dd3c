<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NCAS - Maintenance</title></head>
<body>
<p><a href="index">Accueil</a></p>
<h1>Maintenance ${conf.collectorName}</h1>
<p>${message}</p>

<h2>Export</h2>
<p><a href="maintenance?action=export">Exporter la base Centreon, la configuration et les plugins</a></p>

<h2>Règles iptables</h2>
<p style="font-family: monospace">${iptablesRules}</p>
</body>
</html>

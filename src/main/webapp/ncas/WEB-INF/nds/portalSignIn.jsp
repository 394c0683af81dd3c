<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NCAS - Import du portail client</title></head>
<body>
<p><a href="index">Accueil</a></p>
<h1>Import du portail client</h1>
<% if (request.getAttribute("refused") != null) { %>
<p style="color: red">Connexion refusée : ${reason}</p>
<% } %>
<form method="post" action="portalsignin">
	Utilisateur <input name="username"> Mot de passe <input type="password" name="password"><br>
	<label><input type="checkbox" name="simulation" checked> Simulation</label>
	<input type="submit" value="Importer">
</form>
</body>
</html>

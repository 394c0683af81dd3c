<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NCAS - Centreon</title></head>
<body>
<p><a href="index">Accueil</a></p>
<h1>Paramètres Centreon</h1>
<p>${message}</p>

<h2>Base Centreon (connectée : ${isMysqlCentreonInitialized})</h2>
<form method="post" action="centreonsettings">
	Adresse <input name="centreon_address" value="${conf.centreon_address}"> Port <input name="centreon_port" value="${conf.centreon_port}">
	Base <input name="centreon_database" value="${conf.centreon_database}"><br>
	Utilisateur <input name="centreon_user" value="${conf.centreon_user}"> Mot de passe <input type="password" name="centreon_password" value="${conf.centreon_password}"><br>
	Commandes externes <input name="centreonExternalCommand" value="${conf.centreonExternalCommand}" size="50"><br>
	Dossier RRD <input name="rrdPath" value="${conf.rrdPath}" size="50">
	<label><input type="checkbox" name="centstorage_convertToUTF8" ${centstorage_convertToUTF8}> Convertir en UTF-8</label><br>
	Type <select name="type">
<%	for (Object t : (Object[]) request.getAttribute("collectortype")) { %>		<option <%= t.equals(((fr.pelsator.nds.ncas.session.ConfigurationModel) request.getAttribute("conf")).getCollectorType()) ? "selected" : "" %>><%= t %></option>
<%	} %>	</select><br>
	<input type="submit" name="centreon" value="Enregistrer">
</form>

<h2>Base Centstorage (connectée : ${isMysqlCentstorageInitialized})</h2>
<form method="post" action="centreonsettings">
	Adresse <input name="centstorage_address" value="${conf.centstorage_address}"> Port <input name="centstorage_port" value="${conf.centstorage_port}">
	Base <input name="centstorage_database" value="${conf.centstorage_database}"><br>
	Utilisateur <input name="centstorage_user" value="${conf.centstorage_user}"> Mot de passe <input type="password" name="centstorage_password" value="${conf.centstorage_password}"><br>
	<input type="submit" name="centstorage" value="Enregistrer">
</form>

<h2>Base Centstatus</h2>
<form method="post" action="centreonsettings">
	Adresse <input name="centstatus_address" value="${conf.centstatus_address}"> Port <input name="centstatus_port" value="${conf.centstatus_port}">
	Base <input name="centstatus_database" value="${conf.centstatus_database}"><br>
	Utilisateur <input name="centstatus_user" value="${conf.centstatus_user}"> Mot de passe <input type="password" name="centstatus_password" value="${conf.centstatus_password}"><br>
	<input type="submit" name="centstatus" value="Enregistrer">
</form>

<h2>CLAPI (initialisé : ${isClapiInitialized})</h2>
<form method="post" action="centreonsettings">
	Programme <input name="clapi_binPath" value="${conf.clapi_binPath}" size="50"><br>
	Utilisateur <input name="clapi_user" value="${conf.clapi_user}"> Mot de passe <input type="password" name="clapi_password" value="${conf.clapi_password}">
	<label><input type="checkbox" name="clapi_useSHA1" ${useSHA1}> SHA1</label><br>
	<input type="submit" name="clapi" value="Enregistrer">
</form>
</body>
</html>

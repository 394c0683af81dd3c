<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NCAS - Progression</title></head>
<body>
<p><a href="index">Accueil</a></p>
<h1>Tâche en cours</h1>
<p><progress id="bar" max="100" value="0"></progress> <span id="percent">0</span> %</p>
<p id="status"></p>
<p id="message"></p>
<script>
	// Interroge la tâche en JSON ; une fois terminée, la page de la tâche affiche le résultat
	var target = "${progressTarget}";
	function poll() {
		fetch(target + "?data=").then(function (r) { return r.json(); }).then(function (task) {
			// le scan CDP rend son scanner : avancement de la passe (passProgress) et journal (log)
			var percent = task === null ? 100 : (task.counter !== undefined ? task.counter : task.passProgress);
			if (task === null || percent >= 100 && (task.counter !== undefined || !task.running) || (task.started && !task.running)) {
				window.location = target;
				return;
			}
			document.getElementById("bar").value = percent;
			document.getElementById("percent").textContent = percent;
			document.getElementById("status").textContent = task.status || "";
			document.getElementById("message").innerHTML = (task.message || task.log || "").replace(/\n/g, "<br>");
			setTimeout(poll, 1000);
		});
	}
	poll();
</script>
</body>
</html>

/*
 * Streams an image file, named by the "name" parameter, from the directory given by
 * ApplicationContextListener, and sends it as a download. The file is served only when its
 * canonical path lies under the directory's canonical path and the file exists. Otherwise, or when
 * no directory is configured, a ServletException is raised.
 */
package fr.pelsator.nds.ncas.web.servlets.nds;

import fr.pelsator.nds.ncas.web.context.ApplicationContextListener;

import java.io.File;
import java.io.IOException;

import javax.imageio.stream.FileImageInputStream;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name="ImageProxyServlet", urlPatterns={"/imageproxy"})
public class ImageProxyServlet extends HttpServlet {
	
	// Serial UID
	//-----------
	private static final long serialVersionUID = -6679231810763837193L;
	
	// POST is answered exactly like GET.
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		// Similar
		//--------
		
		doGet(req, resp);
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		// Init
		//-----
		
		// Active storage path
		String name = req.getParameter("name");
		String path = ApplicationContextListener.getImageProxyDir();
		if ((path != null) && (!path.isEmpty())) {

			// Last image
			//-----------
			FileImageInputStream inp = null;
			File lastImage = new File(path + File.separator + name);
			// Only serve files located inside the image directory
			boolean insideDir = lastImage.getCanonicalFile().toPath().startsWith(new File(path).getCanonicalFile().toPath());
			// The canonical comparison rejects names such as "../other.png" that resolve outside
			// the directory.
			if ((lastImage != null) && insideDir && (lastImage.exists())) {
				
				// Extension
				//----------
				
				String extension = "";
				int i = lastImage.getName().lastIndexOf('.');
				// Requiring i > 0 ignores a dot in first position. "graph.png" gives "png" and the
				// content type image/png, while ".png" or "graph" give an empty extension.
				if (i > 0) {
				    extension = lastImage.getName().substring(i+1);
				}

				// Response
				//---------
				
				// Set content type
				resp.setContentType("image/" + extension);
				resp.setHeader("Content-Disposition", "attachment;filename=" + lastImage.getName());
				
				// Send
				try {
					inp = new FileImageInputStream(lastImage);
					int bytesRead = 0;
					byte[] buffer = new byte[90000];
					// Copies the file in 90000-byte chunks, and the loop goes on only while a read
					// fills the whole buffer.
					do {
						bytesRead = inp.read(buffer);
						if (bytesRead > 0) {
							resp.getOutputStream().write(buffer, 0, bytesRead);
						}
					} while(bytesRead == buffer.length);
					resp.getOutputStream().flush();
				} finally {
					// The stream is closed even when writing to the response fails.
					if (inp != null) {
						inp.close();
					}
				}
					
			} else {
				throw new ServletException("No image file found in directory!");
			}
			
		} else {
			throw new ServletException("Directory path is not indicated!");
		}
	}
}

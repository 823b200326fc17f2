/*
 * Sends request XML to the remote service and parses the replies, keeping the outcome of the
 * latest parse in two static fields. getXML posts the body over HTTP, cuts the inner reply out of
 * its CDATA wrapper or ci_message_reply element, writes it to log.txt in the app's files folder,
 * and returns it, or null when the request failed. GetXMLfromString turns that text into a DOM and
 * sets `error` and `errorMessage` when the input is null or the reply holds an error element.
 * Callers check `error` right after parsing, because the flags only reflect the latest call.
 */
package ci.mobile;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLfunctions
{
	/**
	 * Filled whenever `error` is set to true. Otherwise it keeps whatever an earlier call left.
	 */
	public static ErrorMessage errorMessage;
 	public static boolean error = false;
  
  public static final Document GetXMLfromString(String xml)
  {       
    Document doc = null;
    
    // A null input means the HTTP call failed. This is reported as code "0" with no parse
    // attempted.
    if(xml == null) {
    	
    	errorMessage = new ErrorMessage();        
        errorMessage.code = "0";        
        errorMessage.description = "Unable to fetch data.";        
        
        error = true;
    }
    else {
    
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    DocumentBuilder db;
	    
	    try
	    {  
	        db = dbf.newDocumentBuilder();
	        // External entities and DTDs named in a reply are read as empty, so a reply cannot make
	        // the parser open a file or a connection.
	        db.setEntityResolver(new EntityResolver() {
	        	public InputSource resolveEntity(String publicId, String systemId) {
	        		return new InputSource(new StringReader(""));
	        	}
	        });
	        InputSource is = new InputSource();
	        is.setCharacterStream(new StringReader(xml));
	        doc = db.parse(is); 
		
	    } 
	    catch (ParserConfigurationException e) 
	    {
	        System.out.println("XML parse error: " + e.getMessage());
	
	        return null;
	    } 
	    catch (SAXException e) 
	    {
	        System.out.println("Wrong XML file structure: " + e.getMessage());
	
	        return null;
	    } 
	    catch (IOException e) 
	    {
	        System.out.println("I/O exeption: " + e.getMessage());
	
	        return null;
	    }
	    
	    // Cleared before the reply is inspected, so an earlier failure does not carry over to a
	    // good reply.
	    error = false;
	    
	    // check for error message first 
	    if(doc.getElementsByTagName("ci_message_reply") != null) {
	    	
	    	 NodeList nodes = doc.getElementsByTagName("ci_message_reply");
	 
	    	 // Only the first ci_message_reply is examined. If it has several error children, the
	    	 // last one sets the message.
	    	 if(nodes.getLength() > 0) {
	
	    		 Node child = nodes.item(0);
	    		 NodeList childNodes = child.getChildNodes();
	    		 
	    		 // check for error
	    		 for(int i = 0; i < childNodes.getLength(); i++)
	        	 {
	        		 if(childNodes.item(i).getNodeName().equals("error"))
	        		 {
	        			 errorMessage = new ErrorMessage();
	        			 
	        			 errorMessage.code = childNodes.item(i).getAttributes().getNamedItem("code").getNodeValue();
	        			 errorMessage.description = childNodes.item(i).getAttributes().getNamedItem("description").getNodeValue();
	        			 
	        			 error = true;
	        		 }	        		 
	        	 }
	    	 }
	    }
    }
   
    return doc;
  }
  
	public static String getXML(Context context, String xml) {
	         // Create a new HttpClient and Post Header
	         HttpPost httppost = new HttpPost(System.getProperty("ci.api.url", "http://api.tradedata.example/cixmlapi/query.aspx"));         
	         
	         String line = null;
	         
	         HttpClient httpclient = new DefaultHttpClient();         
	         try {
	           
		       StringEntity se = new StringEntity(xml,"UTF-8"); 
		       se.setContentType("application/atom+xml");

	           httppost.setEntity(se); 
	            
	           // Execute HTTP Post Request
	           HttpResponse httpResponse = httpclient.execute(httppost);
	           
	           line = EntityUtils.toString(httpResponse.getEntity());
	            
	       } catch (ClientProtocolException e) {
	           e.printStackTrace();
	       } catch (IOException e) {
	           e.printStackTrace();
	       }
	       // A new client is made for each request and its connections are shut down here, whether
	       // or not the request succeeded.
	       httpclient.getConnectionManager().shutdown();
	   
		try {
			/* 
			 * remove cdata code
			 * remove 9 characters from the front
			 * 
			 * strip off the beginning <?xml version= "1.0"?><!DOCTYPE CI_Message_Request>
			 *  <CIMessage EncryptionMethod="0" CIXMLVer="1" 
			 *  RequestType="0"> 
			 *  	<message>
			 *  		<![CDATA[
			 *  
			 * strip off the end 
			 * 
			 * 		  ]]> 
			 * 	   </message>
			 * </CIMessage>  
			*/
			
			int startPos = line.indexOf("<![CDATA[");
			// 9 is the length of "<![CDATA[". For "<message><![CDATA[<r/>]]>", startPos is 9 and
			// endPos is 22, so substring(18, 22) gives "<r/>".
			int endPos = line.indexOf("]]>");
			
			if(startPos != -1 && endPos != -1)
			{
				line = line.substring(startPos + 9, endPos);
			}
			else
			{
				// Used when there is no CDATA pair. If neither pair of markers is found, the whole
				// body is returned unchanged.
				startPos = line.indexOf("<ci_message_reply>");
				endPos = line.indexOf("</ci_message_reply>");
				
				if(startPos != -1 && endPos != -1)
				{
					line = line.substring(startPos, endPos + 19);		// add lengths of string </ci_message_reply> to ensure full tag is included at end
				}
			}
			
			//Write to Log file, in the app's own folder that other apps cannot read
			FileOutputStream fOut = null;
			try {
				
		        // The file is overwritten on each call, so it only holds the latest reply.
		        File myFile = new File(context.getFilesDir(), "log.txt");
		        myFile.createNewFile();
		        fOut = new FileOutputStream(myFile);			                
		        OutputStreamWriter myOutWriter =new OutputStreamWriter(fOut);
		        myOutWriter.append(line);
		        myOutWriter.close();
		        fOut.close();
			}
			catch(Exception ex)
			{}	
			finally {
				// A write that fails still closes the file.
				try {
					if (fOut != null) fOut.close();
				} catch (IOException ex) {}
			}
	       } catch (NullPointerException e) {
	           // Reached when `line` is still null after a failed request. The method then returns
	           // null, which GetXMLfromString reports as "Unable to fetch data."
	           Log.e("Log", "error executing");
	       }
	        
	   return line;
	}
}

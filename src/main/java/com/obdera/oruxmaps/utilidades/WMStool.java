/*
 * Downloads a WMS GetCapabilities document over HTTP and parses it with DOM into a Wms object. The
 * object holds the service title, a jpeg or png GetMap format, the GetMap base URL and a tree of
 * Layer objects. getWms drives the path: it builds the URL, downloads, parses through extraeWms
 * and extraeLayer, then runs normaliza and extiende to push srs and format down from parents to
 * children. avalLayers then walks the normalized tree and lists the leaf layers that qualify, by
 * name or by title.
 */
package com.obdera.oruxmaps.utilidades;

import com.obdera.oruxmaps.mapas.MapaUrlManager2.Wms;
import com.obdera.oruxmaps.mapas.MapaUrlManager2.Wms.Layer;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class WMStool
{
	/**
	 * When a layer's SRS or CRS text contains this code, it is taken directly instead of scanning
	 * the other listed codes.
	 */
	public static final String EPSG = "EPSG:4326";
	
	/**
	 * Returns leaf layers in depth-first document order, as titles when texto is true and as names
	 * otherwise; the array is empty when there is no root layer.
	 */
	public static String[] avalLayers(Wms wms, boolean texto)
	{
		String [] res = new String[0];
		ArrayList<String> layers = new ArrayList<String>();
		avalLayers(wms.layer, layers, texto);
		res = layers.toArray(res);
		return res;
	}
	
	/**
	 * Only leaves are collected, so a layer with a child list is never listed itself even if it
	 * has a name. A leaf qualifies only with format, srs and name all set; format and srs are
	 * usually filled in by normaliza.
	 */
	private static ArrayList<String> avalLayers(Layer layer, ArrayList<String> layers, boolean texto)
	{
		if (layer == null) return layers;
		if (layer.layers != null)
		{
			for (Layer lay : layer.layers)
			{
				avalLayers(lay, layers, texto);
			}
		}
		else
		{
			if ((layer.format != null) && (layer.srs != null) && (layer.nombre != null))
			{
				layers.add(texto ? layer.titulo : layer.nombre);
			}
		}
		return layers;
	}
	
	/**
	 * The root takes the service-level GetMap format, replacing any Format of its own, and then
	 * each child inherits the root's srs and format.
	 */
	private static void normaliza(Wms wms)
	{
		if (wms.layer == null) return;
		if (wms.format != null) wms.layer.format = wms.format;
		if (wms.layer.layers == null) return;
		for (Layer lay : wms.layer.layers)
		{
			extiende(lay, wms.layer.srs, wms.layer.format);
		}
	}
	
	/**
	 * Non-null parent values overwrite the child's own, so a child keeps its own srs only when
	 * every ancestor's srs is null; the recursion passes this layer's values after the overwrite.
	 */
	private static void extiende(Layer layer, String srs, String format)
	{
		if (srs != null) layer.srs = srs;  
		if (format != null) layer.format = format;  
		if (layer.layers == null) return;
		for (Layer lay : layer.layers)
		{
			extiende(lay, layer.srs, layer.format);
		}
	}
	
	public static Wms getWms(String url) throws Exception
	{
		if (!url.contains("?")) url += "?";
		else if (!url.endsWith("&")&&!url.endsWith("?")) url += "&";
		url += "service=WMS&request=GetCapabilities";
		// The 12 seconds apply both to connecting and to each socket read.
		int connection_Timeout = 12000;
		HttpParams my_httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(my_httpParams, connection_Timeout);
		HttpConnectionParams.setSoTimeout(my_httpParams, connection_Timeout);
		HttpClient client = new DefaultHttpClient(my_httpParams);
		try
		{
			HttpGet request = new HttpGet(url);
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			if (entity == null) throw new Exception();
			InputStream input = entity.getContent();
			try
			{
				Wms wms = extraeWms(input,null);
				normaliza(wms);
				return wms;
			}
			finally
			{
				input.close();
			}
		}
		finally
		{
			// Runs whether parsing succeeds or throws, after the inner finally has closed the
			// stream.
			client.getConnectionManager().shutdown();
		}
	}
	

	
	private static Wms extraeWms(InputStream input, String encoding) throws Exception
	{
		Wms res = new Wms();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// keep the remote document from pulling in external entities
		factory.setExpandEntityReferences(false);
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e)
		{
			// parser does not support these features
		}
		DocumentBuilder parser = factory.newDocumentBuilder();
		Document xml = parser.parse(input);
		Element root = xml.getDocumentElement();
		if (root == null) throw new Exception();
		String rootName = root.getLocalName();
		// A containment test, so both WMT_MS_Capabilities and WMS_Capabilities roots are accepted.
		if (!rootName.contains("Capabilities")) throw new Exception();
		Element serviceNode = (Element) xml.getElementsByTagName("Service").item(0);
		res.name = ((Text) ((Element) serviceNode.getElementsByTagName("Title").item(0)).getFirstChild()).getNodeValue();

		// GetMap
		Element getMap = (Element) xml.getElementsByTagName("GetMap").item(0);
		if (getMap == null) throw new Exception();
		NodeList nl = getMap.getElementsByTagName("Format");
		// The first Format containing jpeg or png wins: for image/gif, image/png, image/jpeg the
		// gif leaves format null, then png is set and the loop breaks.
		int cont = nl.getLength();
		for (int i=0;i<cont;i++)
		{
			Element formatNode = (Element) nl.item(i);
			String format = ((Text) formatNode.getFirstChild()).getNodeValue();
			if (format.contains("jpeg")) res.format = format;
			else if (format.contains("png")) res.format = format;
			if (res.format != null) break;
		}
		if (res.format == null) throw new Exception();

		// Url
		Element getNode = (Element) getMap.getElementsByTagNameNS("*","Get").item(0);
		if (getNode == null) throw new Exception();
		Element onlineResource = (Element) getNode.getElementsByTagNameNS("*","OnlineResource").item(0);
		if (onlineResource == null) throw new Exception();
		res.url = onlineResource.getAttribute("xlink:href");
		// Same separator rule as in getWms, so GetMap parameters can be appended directly.
		if (!res.url.contains("?")) res.url += "?";
		else if (!res.url.endsWith("&")&&!res.url.endsWith("?")) res.url += "&";
		
		// Layers
		Element capability = (Element) xml.getElementsByTagName("Capability").item(0);
		nl = capability.getChildNodes();
		cont = nl.getLength();
		// Only the first direct Layer child of Capability becomes the root; nested layers are
		// handled by extraeLayer.
		for (int i=0;i<cont;i++)
		{
			Node childNode = nl.item(i);
			if (!(childNode instanceof Element)) continue;			
			if (childNode.getLocalName().equals("Layer"))
			{
				res.layer = res.new Layer();
				extraeLayer((Element) childNode,res,res.layer);
				break;
			}	
		}
		return res;
	}
	
	/**
	 * Each nested Layer element becomes a new child appended in document order and filled
	 * recursively.
	 */
	private static void extraeLayer(Element element, Wms wms, Layer layer)
	{
		NodeList nl = element.getChildNodes();
		int cont = nl.getLength();
		for (int i = 0; i < cont; i++)
		{
			Node child = nl.item(i);
			if (!(child instanceof Element)) continue;
			String name = child.getLocalName();
			if (name.equals("Layer"))
			{
				if (layer.layers == null)
					layer.layers = new ArrayList<Layer>();
				Layer lay = wms.new Layer();
				layer.layers.add(lay);
				extraeLayer((Element) child,wms,lay);
			}
			else if (name.equals("Name"))
			{
				layer.nombre = ((Text) child.getFirstChild()).getNodeValue();
			}
			else if ((layer.srs == null) && (name.equals("SRS") || name.equals("CRS"))) // SRS or CRS
			{
				layer.srs = ((Text) child.getFirstChild()).getNodeValue();
				if (!layer.srs.contains(EPSG))
				{
					String[] ss = layer.srs.split(" ");
					layer.srs = null;
					for (int j=0;j<ss.length;j++)
					{
						Object[] ob = Wms.getParamEpsg(ss[j]);
						if (ob != null)
						{
							layer.srs = ss[j];
							wms.srs = ss[j];
							break;
						}
					}
				}
				else
				{
					layer.srs = EPSG;
					wms.srs = EPSG;
				}
			}
			else if (name.equals("Title"))
			{
				layer.titulo = ((Text) child.getFirstChild()).getNodeValue();
			}
			else if ((layer.format == null) && (name.equals("Format")))
			{
				String format = ((Text) child.getFirstChild()).getNodeValue();
				if (format.contains("jpeg")) layer.format = format;
				else if (format.contains("png")) layer.format = format;
			}
		}
		// Layers without a usable title fall back to their name.
		if ((layer.titulo == null) || (layer.titulo.length()==0)) layer.titulo = layer.nombre;
	}
	
}

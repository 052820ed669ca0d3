package svc.webAdmin.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Shared checks on form input strings. Every check except isSize returns false for null rather
 * than throwing.
 */
public class ValidationTools 
{
	private static Logger logger = Logger.getLogger(ValidationTools.class);

   /**
   * Retourne la valeur ToUpperCase()
   */
   public static String mettreEnMajuscule (String str)
	{
    	return str.toUpperCase();	
	}
	
   /**
   * Retourne vrai si la chaine est un entier
   */
	protected boolean isInteger(String str)
	{
		// parseInt also rejects null, signs without digits, and values outside the int range, so
		// each of these returns false.
		try
		{
			Integer.parseInt(str);
		} 
		catch (NumberFormatException ex) 
		{
			return false;
		}	
     	return true;
	}

   /**
   * Retourne vrai si la string correspond à une adresse mail
   */
	protected boolean isEmail(String mail)
	{
		String expression;

		Matcher matcher;
		Pattern pattern;

		expression = "^[a-zA-Z]+[a-zA-Z0-9\\._-]*[a-zA-Z0-9]@[a-zA-Z]+[a-zA-Z0-9\\._-]*[a-zA-Z0-9]+\\.[a-zA-Z]{2,4}$";
		pattern = Pattern.compile(expression);
		
		if (mail == null)
			return false;
		matcher = pattern.matcher(mail);
		
		if ((mail == null) || (mail.length() <= 0) || (! matcher.matches()))
			return false;
		else
     		return true;
	}

   /**
   * Retourne vrai si la longueur est inférieure ou égale à la taille donnée en parametre
   */
	protected boolean isSize(String str, int tailleMax)
	{
		// The bound is inclusive: a length of 10 with tailleMax 10 gives true. A null str throws.
		int taille = str.length();
		if (taille <= tailleMax)
			return true;
		else
			return false;
	}

	
   /**
   * Retourne vrai si la string correspond à une URL
   */
	protected boolean isUrl(String url)
	{
		String expression;

		Matcher matcher;
		Pattern pattern;

		// The scheme and host classes hold only lowercase letters, so a host written in capitals
		// does not match.
		expression = "^[a-z]*://[a-z0-9\\._-]*(\\.[a-z]{2,4})?(:[0-9]{1,5})?((/[a-zA-Z0-9\\._ -]*)*(\\.[a-z]{2,4}(\\?.*)?)?)?";
		pattern = Pattern.compile(expression);
		
		if (url == null)
			return false;
		matcher = pattern.matcher(url);
		
		if ((url == null) || (url.length() <= 0) || (! matcher.matches()))
			return false;
		else
     		return true;
	}
}

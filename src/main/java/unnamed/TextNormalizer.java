package unnamed;

public class TextNormalizer {
	
	/**
	 * Vietnamese accented letters become their base ASCII letter. Accented capitals are lowered
	 * only when toLower is set, and lowercase ones stay lowercase. For example, "Đà Nẵng" with
	 * toLower gives "da nang". in must be non-null.
	 */
	public static String stripAccents(String in, boolean toLower, boolean alphaNumOnly) {
		
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < in.length(); i++) {
			char c = in.charAt(i);
			
			switch (c) {
			case 192: // À
			case 193: // Á
			case 194: // Â
			case 195: // Ã
			case 258: // Ă
			case 7840: // Ạ	
			case 7842: // Ả
			case 7844: // Ấ
			case 7846: // Ầ
			case 7848: // Ẩ
			case 7850: // Ẫ
			case 7852: // Ậ
			case 7854: // Ắ
			case 7856: // Ằ
			case 7858: // Ẳ
			case 7860: // Ẵ
			case 7862: // Ặ
				if (toLower) 
					c = 'a';
				else
					c = 'A';
				sb.append(c);
				continue;
				
			case 200: // È
			case 201: // É
			case 202: // Ê
			case 7864: // Ẹ
			case 7866: // Ẻ
			case 7868: // Ẽ
			case 7870: // Ế
			case 7872: // Ề
			case 7874: // Ể
			case 7876: // Ễ
			case 7878: // Ệ

				if (toLower) 
					c = 'e';
				else
					c = 'E';
				sb.append(c);
				continue;
				
			case 204: // Ì
			case 205: // Í
			case 296: // Ĩ
			case 7880: // Ỉ
			case 7882: // Ị

				if (toLower) 
					c = 'i';
				else
					c = 'I';
				sb.append(c);
				continue;

			case 210: // Ò
			case 211: // Ó
			case 212: // Ô
			case 213: // Õ
			case 416: // Ơ
			case 7884: // Ọ
			case 7886: // Ỏ
			case 7888: // Ố
			case 7890: // Ồ
			case 7892: // Ổ
			case 7894: // Ỗ
			case 7896: // Ộ
			case 7898: // Ớ
			case 7900: // Ờ
			case 7902: // Ở
			case 7904: // Ỡ
			case 7906: // Ợ
				if (toLower) 
					c = 'o';
				else
					c = 'O';

				sb.append(c);
				continue;
				
			case 217: // Ù
			case 218: // Ú
			case 360: // Ũ
			case 431: // Ư
			case 7908: // Ụ
			case 7910: // Ủ
			case 7912: // Ứ
			case 7914: // Ừ
			case 7916: // Ử
			case 7918: // Ữ
			case 7920: // Ự

				if (toLower) 
					c = 'u';
				else
					c = 'U';
				sb.append(c);
				continue;

			case 221: // Ý
			case 7922: // Ỳ
			case 7924: // Ỵ
			case 7926: // Ỷ
			case 7928: // Ỹ
				if (toLower) 
					c = 'y';
				else
					c = 'Y';
				sb.append(c);
				continue;
				
			case 224: // à
			case 225: // á
			case 226: // â
			case 227: // ã
			case 259: // ă
			case 7841: // ạ
			case 7843: // ả
			case 7845: // ấ
			case 7847: // ầ
			case 7849: // ẩ
			case 7851: // ẫ
			case 7853: // ậ
			case 7855: // ắ
			case 7857: // ằ
			case 7859: // ẳ
			case 7861: // ẵ
			case 7863: // ặ
				c = 'a'; sb.append(c);
				continue;
			case 232: // è
			case 233: // é
			case 234: // ê
			case 7865: // ẹ
			case 7867: // ẻ
			case 7869: // ẽ
			case 7871: // ế
			case 7873: // ề
			case 7875: // ể
			case 7877: // ễ
			case 7879: // ệ
				c = 'e'; sb.append(c);
				continue;
			case 236: // ì
			case 237: // í
			case 297: // ĩ
			case 7881: // ỉ
			case 7883: // ị
				c = 'i'; sb.append(c);
				continue;
			case 242: // ò
			case 243: // ó
			case 244: // ô
			case 245: // õ
			case 417: // ơ
			case 7885: // ọ
			case 7887: // ỏ
			case 7889: // ố
			case 7891: // ồ
			case 7893: // ổ
			case 7895: // ỗ
			case 7897: // ộ
			case 7899: // ớ
			case 7901: // ờ
			case 7903: // ở
			case 7905: // ỡ
			case 7907: // ợ
				c = 'o'; sb.append(c);
				continue;
			case 249: // ù
			case 250: // ú
			case 361: // ũ
			case 432: // ư
			case 7909: // ụ
			case 7911: // ủ
			case 7913: // ứ
			case 7915: // ừ
            case 7917: // ử
			case 7919: // ữ
			case 7921: // ự
				c = 'u'; sb.append(c);
				continue;
			case 253: // ý
			case 7923: // ỳ
			case 7925: // ỵ
			case 7927: // ỷ
			case 7929: // ỹ
				c = 'y';
				sb.append(c);
				continue;
			
			case 272: // Đ
				if (toLower) 
					c = 'd';
				else
					c = 'D';
				
				sb.append(c);
				continue;
            
			case 273: // đ
				c = 'd';
				sb.append(c);
				continue;
			// A space is always kept, even when alphaNumOnly is set.
			case 32:
               sb.append(' ');
               continue;
			default:
				// Adding 32 maps ASCII 'A' (65) to 'a' (97).
				if (toLower && c >= 'A' && c <= 'Z') c += 32;
				
				// With alphaNumOnly, only [A-Za-z0-9] survive. Otherwise any char up to 127 is
				// kept, and other non-ASCII chars not listed above are dropped.
				if (alphaNumOnly) {
					if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
						sb.append(c);
					}
				}
				else if (c <= 127)
					sb.append(c);
       		}
		}
		
		return sb.toString();
	}
	
	/**
	 * Only these three entities are replaced; &nbsp; becomes an ordinary space. A null input
	 * returns null.
	 */
	public static String unescapeHtml(String str) {
		return str == null ? null : str.replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ");
	}
}

package NorvaNo;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Paginator is a class for managing pagination parameters for API requests and more reliably processed paginated APIs with one interface.
 */
class Paginator
{
   private int     mode        = 0;
   private String  paramName;
   private String  pathValue;
   private String  sizeParam;
   private String  nextToken;
   private String  moreFlagPath;
   private int     offset;
   private int     startValue;
   private int     pageCounter;

   // the default page size.
   private int     defaultPageSize;
   
   // sets the maximum size of any single page.
   private int     maxPageSize;

   private int     pageSize = 0;
   
   // stores where the paging param is looked up (see detectLocation):
   // 0 - query parameter, 1 - source document, 2 - braced expression, 3 - response header.
   private int     paramLocation;
   
   private int     sizeLocation;
   private int     moreLocation;
   /**
    * Returns the mode for paging.
    * 
    * @return Possible values:
    *     <ul><li>0 - No paging </li>
    *     <li>1 - PAGE_OFFSET </li>
    *     <li>2 - PAGE_TOKEN </li>
    *     <li>3 - PAGE_NUMBER </li>
    *     <li>4 - NEXTURL</li>
    *     </ul>
    */
   public int getMode()
   {
      return mode;
   }

   /**
    * Returns true if another paged request should be made after the first response.
    * 
    * @param record - the first page response record.
    */
   public boolean hasMorePages(RSBItem record)
   {
      if(!StringUtil.isNullOrEmpty(moreFlagPath))
      {   
         try
         {
            if(moreLocation == 3)
            {
               // A missing or unparseable flag defaults to true, so paging only stops on an
               // explicit false value.
               if(!StringUtil.toBoolean(record.getAttr(moreFlagPath), true))
               {
                  // Clearing rows@next keeps a stale next marker from triggering another request
                  // once the flag says the last page was reached.
                  record.setAttr("rows@next", null);
                  return false;
               }
            }
            else if(!StringUtil.toBoolean(record.getAttr("hasmorepages"), true))
            {
               record.setAttr("rows@next", null);
               return false;
            }
         }
         catch(RSBException ex)
         {
            // does not exist.
         }
      }

      // A next-url paginator only reports more pages when the url comes from a response header;
      // when it is mapped from the body, the rows@next column itself carries the next page.
      if(mode == 4)          // next url
         return (paramLocation == 3);
      else
         return (mode == 1 || mode == 3);
   }
   
   /**
    * @param maxPageSize - the largest page size to use, 0 for no limit.
    * @param defaultPageSize - the default page size, 0 if none.
    */
   public Paginator(RSBItem item, int maxPageSize, int defaultPageSize) 
   throws RSBException
   {
      parseAttributes(item, maxPageSize, defaultPageSize);
      resolveLocations();
   }

   /// <summary>
   /// Parses the attributes on the formatter for paging and sets up the object.
   /// </summary>
   private void parseAttributes(RSBItem item, int maxPageSize, int defaultPageSize) throws RSBException
   {
      if(maxPageSize > 0)
         this.maxPageSize = maxPageSize;
      else
         this.maxPageSize = 0;

      if(defaultPageSize > 0)
         this.defaultPageSize = defaultPageSize;
      else
         this.defaultPageSize = 0;


      if(!StringUtil.isNullOrEmpty(item.getAttr("hasmorepath")))
      {
         // this is used in multiple formats.
         moreFlagPath = item.getAttr("hasmorepath");
         moreLocation = detectLocation(moreFlagPath);
      }

      // Paging modes are exclusive and checked in this order: pageurlpath wins over
      // pageoffsetparam, then pagenumberparam, then pagetokenpath.
      if(!StringUtil.isNullOrEmpty(item.getAttr("pageurlpath")))
      {
         mode = 4;
         pathValue = item.getAttr("pageurlpath");
         if(!StringUtil.isNullOrEmpty(item.getAttr("pagesize")) && !StringUtil.isNullOrEmpty(item.getAttr("pagesizeparam")))
         {
            // the page size is passed along with the next url.
            pageSize = StringUtil.toInt(item.getAttr("pagesize"), 0);
            sizeParam = item.getAttr("pagesizeparam");
         }
      }
      else if(!StringUtil.isNullOrEmpty(item.getAttr("pageoffsetparam")))
      {         
         mode = 1;

         // The attribute has the form name;start, for example "skip;10" gives paramName "skip" and
         // startValue 10; a start that does not parse becomes 1.
         String[] pagingAttr = StringUtil.split(item.getAttr("pageoffsetparam"), ";");
         paramName           = pagingAttr[0];

         if(pagingAttr.length > 1)       // start offset.
            startValue = StringUtil.toInt(pagingAttr[1], 1);
         else
            startValue = 0;

         // if we are in mode offset, the pagesizeparam is the parameter name for the page size.
         sizeParam   = item.getAttr("pagesizeparam");
         pageSize    = StringUtil.toInt(item.getAttr("pagesize"), 0);

         // the max page size trumps the pagesize set.
         if(this.maxPageSize > 0 && pageSize > this.maxPageSize && !StringUtil.isNullOrEmpty(sizeParam))
            pageSize = this.maxPageSize;               // reset the page size to the max.

         // Offset paging needs a positive page size, since the next offset is offset + pageSize
         // and a zero would request the same page again.
         if(pageSize == 0)
            throw new RSBException("PagingInfo", "pagesize must be set to an integer greater than 0 representing the page size if pageoffsetparam is set.");
         if(paramName.length() < 1)
            throw new RSBException("PagingInfo", "pageoffsetparam must be the name of the api query parameter for specifying the offset.");
      }
      else if(!StringUtil.isNullOrEmpty(item.getAttr("pagenumberparam")))
      {
         mode = 3;

         String[] pagingAttr = StringUtil.split(item.getAttr("pagenumberparam"), ";");
         paramName           = pagingAttr[0];

         if(pagingAttr.length > 1)       // start value.
            startValue = StringUtil.toInt(pagingAttr[1], 1);
         else
            startValue = 1;            // 1 based.

         // if we are in mode pagenumber, the pagesizeparam is the parameter name for the page size.
         sizeParam   = item.getAttr("pagesizeparam");
         pageSize    = StringUtil.toInt(item.getAttr("pagesize"), 0);

         if(!StringUtil.isNullOrEmpty(sizeParam) && pageSize == 0)
            throw new RSBException("PagingInfo", "pagesize must be set to the desired page size if pagesizeparam is set.");
      }
      else if(!StringUtil.isNullOrEmpty(item.getAttr("pagetokenpath")))
      {
         if(StringUtil.isNullOrEmpty(item.getAttr("pagetokenparam")))
            throw new RSBException("PagingInfo", "pagetokenpath must be accompanied by pagetokenparam which specifies the query parameter name of the paging token input.");
         mode = 2;
         
         paramName = item.getAttr("pagetokenparam");   

         // this is the xpath in the response where the next page token is.
         pathValue = item.getAttr("pagetokenpath");
         
         if(paramName.length() < 1)
            throw new RSBException("PagingInfo", "pagetokenparam must contain the query parameter name of the page token input.");
         if(pathValue.length() < 1)
            throw new RSBException("PagingInfo", "pagetokenpath must contain the xpath of the paging token output.");
      }
      // else no paging for you!
      else if(!StringUtil.isNullOrEmpty(item.getAttr("pagetokenparam")) && StringUtil.isNullOrEmpty(item.getAttr("pagetokenpath")))
      {
         throw new RSBException("PagingInfo", "pagetokenparam must be accompanied by pagetokenpath which specifies the xpath of the paging token output.");
      }
   }

   /**
    * Classifies a path by prefix: "/" or "$." is the source document, "header:" a response header,
    * "{" a braced expression, and anything else a query parameter.
    */
   private int detectLocation(String val)
   {
      if(val.startsWith("/") || val.startsWith("$."))
         return 1;            // source document.
      else if (val.startsWith("header:"))
         return 3;            // response header.
      else if(val.startsWith("{"))
         return 2;            // braced expression.
      return 0;               // query parameter.
   }

   private void resolveLocations()
   {
      // no paging, no where to look for it.
      if(mode == 0)
         return;    

      // The paging parameter name takes precedence. In next-url mode paramName is unset, so the
      // url path decides the location, for example "header:Link" gives 3.
      if(!StringUtil.isNullOrEmpty(paramName))
         paramLocation = detectLocation(paramName);
      else if(!StringUtil.isNullOrEmpty(pathValue))
         paramLocation = detectLocation(pathValue);
      if(!StringUtil.isNullOrEmpty(sizeParam))
         sizeLocation = detectLocation(sizeParam); 
   }

   /**
    * Sets the attributes for the next link xpath or next url xpath.
    * 
    * @param item - the formatter attribute map to cause the column to be added to the table.
    * @param addRowColumn - if true, add the columns directly to the output table, else just use the mapping attributes.
    * @throws RSBException - if an attribute cannot be set.
    */
   private void setNextLinkAttrs(RSBItem item, boolean addRowColumn)
   throws RSBException
   {
      if(addRowColumn)
      {
         // Paths beginning with "/" are mapped as element paths, other paths as row column
         // aliases.
         if(pathValue.startsWith("/"))
         {
            item.setAttr("elementmappath#", pathValue);
            item.setAttr("elementmapname#", "rows@next");
         }
         else
         {
            item.setAttr("rowcolumnmapname#", "rows@next");
            item.setAttr("rowcolumnmapalias#", pathValue);
         }

         if(!StringUtil.isNullOrEmpty(moreFlagPath))
         {
            switch(moreLocation)
            {
               case 1:      // source document.
                  item.setAttr("elementmappath#", moreFlagPath);
                  item.setAttr("elementmapname#", "hasmorepages");
                  break;
               case 3:      // response header.
                  // substring(7) strips the "header:" prefix, for example "header:X-More" pushes
                  // "X-More"; this relies on moreLocation 3 meaning the prefix is present.
                  item.setAttr("pushresponseheader#", moreFlagPath.substring(7));
                  break;
               default:
                  item.setAttr("rowcolumnmapname#", "hasmorepages");
                  item.setAttr("rowcolumnmapalias#", moreFlagPath);
                  break;
            }
         }
      }
      else
      {
         item.setAttr("elementmappath#", pathValue);
         item.setAttr("elementmapname#", "rows@next");

         if(!StringUtil.isNullOrEmpty(moreFlagPath))
         {
            switch(moreLocation)
            {
               case 3:      // response header.
                  item.setAttr("pushresponseheader#", moreFlagPath.substring(7));
                  break;
               default:
                  item.setAttr("elementmappath#", moreFlagPath);
                  item.setAttr("elementmapname#", "hasmorepages");
                  break;
            }
         }
      }
   }

   /**
    * Sets the attributes that map the has-more-pages flag.
    * 
    * @param item - the formatter attribute map.
    * @param addRowColumn - if true, add the column directly to the output table, else just use the mapping attributes.
    */
   private void setMoreFlagAttrs(RSBItem item, boolean addRowColumn)
   throws RSBException
   {
      if(!StringUtil.isNullOrEmpty(moreFlagPath))
      {
         switch(moreLocation)
         {
            case 1:      // source document.
               item.setAttr("elementmappath#", moreFlagPath);
               item.setAttr("elementmapname#", "hasmorepages");
               break;
            case 3:      // response header.
               item.setAttr("pushresponseheader#", moreFlagPath.substring(7));
               break;
            default:
               if(addRowColumn)
               {
                  item.setAttr("rowcolumnmapname#", "hasmorepages");
                  item.setAttr("rowcolumnmapalias#", moreFlagPath);
               }
               else
               {
                  item.setAttr("elementmappath#", moreFlagPath);
                  item.setAttr("elementmapname#", "hasmorepages");
               }
               break;
         }
      }
   }

   /// <summary>
   /// This writes the mapping attributes for the rows@next output column.
   /// </summary>
   /// <param name="item">The current script item.</param>
   /// <param name="addRowColumn">If true, add the columns directly to the output table.</param>
   public void writeNextMarkers(RSBItem item, boolean addRowColumn)
   throws RSBException
   {
      switch(mode)
      {
         case 1:      // page offset.
            setMoreFlagAttrs(item, addRowColumn);
            break;
         case 2:      // page token.
            if(!StringUtil.isNullOrEmpty(pathValue))
               setNextLinkAttrs(item, addRowColumn);
            else
               throw new RSBException("PagingInfo", "The path to the paging token has not been set. This is set via pagetokenout for the rows@next attribute.");

            break;
         case 3:      // page number.
            setMoreFlagAttrs(item, addRowColumn);
            break;
         case 4:      // next url.
            if(!StringUtil.isNullOrEmpty(pathValue))
            {
               if(paramLocation != 3)
               {
                  // this happens when the nextpageurl is in the response document.
                  setNextLinkAttrs(item, addRowColumn);
               }
               else
               {
                  // the next url is read from a response header.
                  item.setAttr("pushresponseheader#", pathValue.substring(7));
                  setMoreFlagAttrs(item, addRowColumn);
               }
            }
            else
               throw new RSBException("PagingInfo", "The path to the next page url has not been set. This is set via pageurlpath for the rows@next attribute.");

            break;
         default:      // unrecognized type.
            break;
      }

   }

   /// <summary>
   /// Extracts the next link from the header
   /// </summary>
   /// <param name="linkText">THe input text to parse.</param>
   /// <returns>The next link url.</returns>
   private String extractNextUrl(String linkText)
   {
      if(StringUtil.isNullOrEmpty(linkText))
         return "";
         
      // the header comes back in this format:
      // <url>; rel="previous", <url>; rel="next", <url>; rel="last"
      String[] links = StringUtil.splitList(linkText, true, ',');            
      String nextLink = "";

      // Each entry that carries no rel marker, or marks next in another form (rel=next), overwrites
      // nextLink, so a header holding a bare url is used as is, while entries marked with another
      // rel are skipped.
      for(String currLink : links)
      {
         if(StringUtil.containsText(currLink, "; rel=\"next\"", false))
         {
            nextLink = currLink.substring(0, currLink.indexOf("; rel=\"next\""));
            break;
         }
         else if(StringUtil.containsText(currLink, "; rel='next'", false))
         {
            nextLink = currLink.substring(0, currLink.indexOf("; rel='next'"));
            break;
         }
         else if(!StringUtil.containsText(currLink, "rel=", false) || currLink.matches("(?s).*rel=[\"']?next\\b.*"))
            nextLink = currLink; 
      }

      if(StringUtil.isNullOrEmpty(nextLink))
         return "";

      String nextUrl = "";
      // absolute urls first, then relative paths.
      String regexpatterns[] = new String[]{"((https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])", "(/[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])"};
      for(String pattern : regexpatterns)
      {
         Pattern p = Pattern.compile(pattern);
         Matcher m = p.matcher(nextLink);
         // The loop keeps the last match in the link text, and absolute urls are tried before
         // relative paths.
         while(m.find()) 
         {
            nextUrl = m.group(1);
         }

         if(!StringUtil.isNullOrEmpty(nextUrl))
            return nextUrl;
      }

      return nextUrl;
   }

   /// <summary>
   /// Causes the system to create the rows@next output column with the appropriate value for the endpoint.
   /// </summary>
   public void setOutputOffset(RSBItem item)
   throws RSBException
   {
      switch(mode)
      {
         case 1:      // page offset: next page is higher than this one.
            pageCounter++;

            // A next offset is only written once a full page of rows has arrived; a short page
            // means the end. With offset 0 and pageSize 50, the next value is "50".
            if((pageCounter >= pageSize) && (this.maxPageSize == 0 ||
                  (this.maxPageSize > 0) && (pageSize != (this.maxPageSize - offset - this.defaultPageSize))))
               item.setAttr("rows@next", StringUtil.intToString(offset + pageSize));
            break;
         case 2:      // page token: no work to do, just echo back on results from the server into the field.
            throw new RSBException("HttpadoPager", "SetOutputOffset is not used  with TOKEN type ");
         case 3:      // page number: increment the page number.
            // With a page size set, the next page number is only written after a full page;
            // without one, one more page is always requested unless rows@next is already set.
            if(pageSize > 0)                    // normal paged loading, prefetch the current page and go on to the next offset.
            {
               pageCounter++;
   
               if(pageCounter >= pageSize)      // need to load more.
                  item.setAttr("rows@next", StringUtil.intToString(offset + 1));
            }
            else if(StringUtil.isNullOrEmpty(item.getAttr("rows@next")))      // single page loading happened.
               item.setAttr("rows@next", StringUtil.intToString(offset + 1));
            break;
         case 4:      // next url.
            if(paramLocation == 3)
            {
               String requestNextLink = extractNextUrl(item.getAttr(pathValue));
               if(!StringUtil.isNullOrEmpty(requestNextLink))
                  item.setAttr("rows@next", requestNextLink);
            }
            else
               throw new RSBException("HttpadoPager", "SetOutputOffset is not used  with URL type passed via body");
            break;
      }
   }

   /// <summary>
   /// Loads the paging mode settings from the input context.
   /// </summary>
   /// <param name="context"></param>
   public void readInputState(RSBContext context)
   throws RSBException
   {
      switch(mode)
      {
         case 1:      // page offset: add the offset to the next column.
            // A missing or bad rows@next input falls back to the configured start offset, as
            // does a 0.
            offset = StringUtil.toInt(context.getInput("rows@next"), startValue);
            if(offset == 0 && startValue > 0)   // start value is like 1 for 1 based counts.
               offset = startValue;

            pageCounter = 0;
            break;
         case 2:      // page token are strings and it goes just in as a param.
            nextToken = context.getInput("rows@next");
            break;
         case 3:      // page number: increment the page number.
            // the default start value is specified on the formatter pagenumberparam; ;<defaultstartingvalue>
            // if its not set, we start at 1.
            offset        = StringUtil.toInt(context.getInput("rows@next"), startValue);
            pageCounter   = 0; 
            break;
         case 4:      // next url.
            nextToken   = context.getInput("rows@next");
            break;
      }
   }

   /// <summary>
   /// Sets the parametered value into the XML document according to the location attribute.
   /// </summary>
   /// <param name="item">The XML item to add the required attribute.</param>
   /// <param name="name">The name of the parameter to alter.</param>
   /// <param name="val">The value it should be.</param>
   /// <param name="mLocation">If the location is 1 (source), then we add the mapping to the object, if 0, then its the query parameters.</param>
   /// <param name="lLocation">The location to look for the name in the source.</param>
   private void setParam(RSBItem item, String name, String val, int mLocation, int lLocation) 
   throws RSBException
   {
      switch(mLocation)
      {
         case 0:      // it is on the query parameters as standard, this is easy.
            if(!StringUtil.isNullOrEmpty(name))
            {
               item.setAttr("paramname#", name);
               item.setAttr("paramvalue#", val);
            }
            break;
         case 1:      // it is specified in the source document.
            MappingApplier.apply(item, name, val, lLocation);
            break;
         default:
            throw new RSBException("httpadopager", "Paging location of " + mLocation +  " not supported.");
      }
   }
   
   /**
    * Sets the paging parameters into the source document using the location specified.
    * 
    * @param item - the root for the feed.
    * @param name - the name of the elements to set or add values to.
    * @param val - the values in name to values mapping.
    * @param locations - the locations to specific the names and values in.
    * @param lLocations - the locations to lookup the name.
    * @throws RSBException - when the mapping fails.
    */
   private void setParams(RSBItem item, Vector<String> name, Vector<String> val, 
      Vector<Integer> locations, Vector<Integer> lLocations) 
   throws RSBException
   {
      int i = -1;

      boolean hasSource = false;
      Vector<String> sNames = new Vector<String>();     // the source element elements names.
      Vector<String> sVals = new Vector<String>();      // the source element values.
      Vector<Integer> sLoc = new Vector<Integer>();      // the source element lookup locations.
      
      for(int currLoc : locations)
      {
         i++;
         
         switch(currLoc)
         {
            case 0:      // it is on the query parameters as standard, this is easy.
               if(!StringUtil.isNullOrEmpty(name.get(i)))
               {
                  item.setAttr("paramname#", name.get(i));
                  item.setAttr("paramvalue#", val.get(i));
               }
               break;
            case 1:      // it is specified in the source document.
               hasSource = true;
               
               sNames.add(name.get(i));
               sVals.add(val.get(i));
               sLoc.add(lLocations.get(i));
               break;
            default:
               throw new RSBException("httpadopager", "Paging location of " + currLoc +  " not supported.");
         }
      }
      
      if(hasSource)
         MappingApplier.applyAll(item, sNames, sVals, sLoc);
   }

   /// <summary>
   /// Adds the neccessary parameters to the input record so we can continue paging at the source.
   /// </summary>
   /// <param name="record">The record to apply the changes to.</param>
   public void applyInputParams(RSBItem record)
   throws RSBException
   {
      switch(mode)
      {
         case 1:      // page offset: add the offset to the next column.
            if(!StringUtil.isNullOrEmpty(sizeParam))
            {
               // try to apply both at once.
               Vector<String> sNames = new Vector<String>();
               // ordinal.
               sNames.add(paramName);
               // set the current offset.
               Vector<String> sVals = new Vector<String>();
               // The offset and the size are collected and applied in a single setParams call, so
               // that source document mappings are applied together.
               sVals.add(StringUtil.intToString(offset));
               // None means its in the query string, source means its in the document.
               Vector<Integer> sLoc = new Vector<Integer>();
               sLoc.add(paramLocation);
               // None means its in the query string, source means its in the document.
               Vector<Integer> lLoc = new Vector<Integer>();
               lLoc.add(XmlConstants.TEMP_XPATH);

               // page size value.
               sNames.add(sizeParam);   
               sVals.add(StringUtil.intToString(pageSize));
               // None means its in the query string, source means its in the document.
               sLoc.add(sizeLocation);
               // None means its in the query string, source means its in the document.
               lLoc.add(XmlConstants.TEMP_XPATH);
                                 
               setParams(record, sNames, sVals, sLoc, lLoc);
            }
            else
               setParam(record, paramName, StringUtil.intToString(offset), paramLocation, XmlConstants.TEMP_XPATH);   
            break;
         case 2:      // page token are strings and it goes just in as a param.
            if(!StringUtil.isNullOrEmpty(this.nextToken))
               setParam(record, paramName, this.nextToken, paramLocation, XmlConstants.PATH_LOOKUP);
            break;
         case 3:      // page number: increment the page number.
            if(!StringUtil.isNullOrEmpty(sizeParam))
            {
               // try to apply both at once.
               Vector<String> sNames = new Vector<String>();
               // ordinal.
               sNames.add(paramName);
               // set the current offset.
               Vector<String> sVals = new Vector<String>();
               sVals.add(StringUtil.intToString(offset));
               // None means its in the query string, source means its in the document.
               Vector<Integer> sLoc = new Vector<Integer>();
               sLoc.add(paramLocation);
               // None means its in the query string, source means its in the document.
               Vector<Integer> lLoc = new Vector<Integer>();
               lLoc.add(XmlConstants.TEMP_XPATH);

               // page size value.
               sNames.add(sizeParam);   
               sVals.add(StringUtil.intToString(pageSize));
               // None means its in the query string, source means its in the document.
               sLoc.add(sizeLocation);
               // None means its in the query string, source means its in the document.
               lLoc.add(XmlConstants.TEMP_XPATH);
                                 
               setParams(record, sNames, sVals, sLoc, lLoc);
            }
            else
               setParam(record, paramName, StringUtil.intToString(offset), paramLocation, XmlConstants.TEMP_XPATH);   
            break;
         case 4:      // next url.
            if(nextToken != null)
            {
               // set the full url as the base and append the nextpageurl.
               if(paramName == null)
               {
                  if(!StringUtil.isNullOrEmpty(record.getAttr("baseuri")))
                     paramName = record.getAttr("baseuri");
                  else
                     paramName = StringUtil.getBaseUri(record.getAttr("uri"), true);
               }

               // the next url can be absolute or relative to the base url.
               // this check makes sure that we keep urls base urls in tact. 
               if(!this.nextToken.startsWith(paramName) &&
                  !StringUtil.startsWith(this.nextToken, "http://", true) && 
                  !StringUtil.startsWith(this.nextToken, "https://", true))
               {
                  try
                  {
                     this.nextToken = StringUtil.combineUrl(paramName, this.nextToken);
                  }
                  catch(Exception ex)
                  {
                     throw new RSBException("httpadopager", "failed to combine the base URL of " + paramName + " with the next page URL " + this.nextToken);
                  }
               }
               
               record.setAttr("uri", this.nextToken);
               
               // set the page size too.
               if(!StringUtil.isNullOrEmpty(sizeParam))
               {
                  // A size parameter in the query string or in a braced expression is not set
                  // again, because the next url is expected to carry it already.
                  if(sizeLocation != 0 && sizeLocation != 2)
                     setParam(record, sizeParam, StringUtil.intToString(pageSize), sizeLocation, XmlConstants.TEMP_XPATH);
               }
            }
            else if (pageSize > 0)
            {
               // set the page size too.
               if(!StringUtil.isNullOrEmpty(sizeParam))
                  setParam(record, sizeParam, StringUtil.intToString(pageSize), sizeLocation, XmlConstants.TEMP_XPATH);
            }

            break;
            
      }
   }
}

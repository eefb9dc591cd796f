<%@ taglib uri="http://struts.apache.org/tags-tiles" prefix="tiles" %>
<html>
  <body>
    <tiles:insert attribute="body"/>
  </body>
</html>

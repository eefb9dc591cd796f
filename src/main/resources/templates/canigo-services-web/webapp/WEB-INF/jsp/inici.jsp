<p>Inici</p>

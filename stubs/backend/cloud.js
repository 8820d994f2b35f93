// Cloud Code. On PostgreSQL parse-server refuses $nin on a GeoPoint field, which the route
// planner uses for "the advisor's clients that are not at these stops". beforeFind takes that
// constraint off the query and afterFind leaves out the clients standing at one of those points.
Parse.Cloud.beforeFind('Clientes', req => {
  const json = req.query.toJSON();
  const ubicacion = json.where && json.where.Ubicacion;
  if (!ubicacion || !ubicacion.$nin) {
    return;
  }
  req.context.ubicacionNin = ubicacion.$nin;
  delete ubicacion.$nin;
  if (Object.keys(ubicacion).length === 0) {
    delete json.where.Ubicacion;
  }
  return Parse.Query.fromJSON('Clientes', json);
});

Parse.Cloud.afterFind('Clientes', req => {
  const excluded = req.context.ubicacionNin;
  if (!excluded) {
    return req.objects;
  }
  return req.objects.filter(cliente => {
    const punto = cliente.get('Ubicacion');
    return !excluded.some(p => punto && p.latitude === punto.latitude && p.longitude === punto.longitude);
  });
});

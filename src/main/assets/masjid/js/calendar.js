var Jarrar = [];
